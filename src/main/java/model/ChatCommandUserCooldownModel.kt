/*
 * Keys a cooldown by command, channel and user, ending at the until instant.
 */
package model

import java.time.Instant

data class ChatCommandUserCooldownModel(
    val commandId: Int,
    val channelId: String,
    val userId: String,
    val until: Instant
)
