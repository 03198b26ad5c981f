/*
 * Describes a channel's named chat command that triggers a disruptor, with optional cooldowns,
 * follower and subscriber restrictions, and a nullable id.
 */
package model

import java.time.Instant

data class DisruptedChatCommandModel(
    val name: String,
    val channelId: String,
    val disruptor: DisruptorType,
    val duration: Int,
    val cooldown: Int? = null,
    val cooldownUntil: Instant? = null,
    val userCooldown: Int? = null,
    val enabled: Boolean,
    val followersRestricted: Boolean,
    val subscribersRestricted: Boolean,
    val id: Int? = null
)
