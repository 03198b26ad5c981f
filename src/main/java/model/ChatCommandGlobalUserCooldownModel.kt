/*
 * Pairs a user and channel with the instant their cooldown lasts until, with no command id.
 */
package model

import java.time.Instant

data class ChatCommandGlobalUserCooldownModel(
    val userId: String,
    val channelId: String,
    val until: Instant
)
