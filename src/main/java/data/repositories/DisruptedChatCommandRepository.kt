/*
 * Declares the operations on disruptor chat commands and maps stored rows to
 * DisruptedChatCommandModel. The write calls return the QueryResult from the queries, and the
 * optional cooldown fields stay null when they are not set.
 */
package data.repositories

import app.cash.sqldelight.db.QueryResult
import com.lorritor.DisruptedChatCommand
import java.time.Instant
import model.DisruptedChatCommandModel
import model.DisruptorType
import unnamed.toBoolean

interface DisruptedChatCommandRepository {
    fun getAll(channelId: String): List<DisruptedChatCommandModel>

    fun insert(command: DisruptedChatCommandModel): QueryResult<Long>

    fun update(command: DisruptedChatCommandModel): QueryResult<Long>

    fun delete(id: Long): QueryResult<Long>

    fun enable(
        id: Long,
        enabled: Long,
    ): QueryResult<Long>

    fun getCooldownDetails(id: Int): ChatCommandCooldownDetails?

    fun setCooldownUntil(
        id: Long,
        until: Instant,
    ): QueryResult<Long>

    fun getEnabledCommand(
        channelId: String,
        name: String,
    ): DisruptedChatCommandModel?
}

/**
 * Long columns are narrowed to Int, flag columns go through toBoolean, and command_cooldown_until
 * is ISO-8601 text parsed to an Instant. Null cooldown values stay null instead of becoming zero.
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
 * Instant.parse throws DateTimeParseException on text that is not an ISO-8601 instant.
 */
fun String.toInstant(): Instant = Instant.parse(this)
