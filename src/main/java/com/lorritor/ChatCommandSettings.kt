/*
 * Holds one channel's chat command cooldown settings, mirroring a database row.
 */
package com.lorritor

data class ChatCommandSettings(
    val channel_id: String,
    val global_cooldown_duration: Long?,
    val global_cooldown_per_user_duration: Long?,
    val global_cooldown_until: String?
)
