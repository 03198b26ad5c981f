package data.repositories

import com.lorritor.DisruptedChatCommand
import java.time.Instant
import model.DisruptedChatCommandModel
import model.DisruptorType
import unnamed.toBoolean

/**
 * Throws IllegalArgumentException if the stored disruptor type is not a DisruptorType constant
 * name, and a DateTimeParseException for a malformed cooldown timestamp.
 */
fun DisruptedChatCommand.toDTO(): DisruptedChatCommandModel =
    DisruptedChatCommandModel(
        name = name,
        channelId = channel_id,
        disruptor = DisruptorType.valueOf(disruptor_type),
        duration = duration.toInt(),
        cooldown = this.command_cooldown?.toInt(),
        cooldownUntil = this.command_cooldown_until?.let { Instant.parse(it) },
        userCooldown = this.user_cooldown?.toInt(),
        enabled = enabled.toBoolean(),
        id = id.toInt(),
        followersRestricted = followers_restricted.toBoolean(),
        subscribersRestricted = subscribers_restricted.toBoolean(),
    )

/**
 * Parses ISO-8601 text such as the output of Instant.toString; other formats throw.
 */
fun String.toInstant(): Instant = Instant.parse(this)
