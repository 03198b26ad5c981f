/*
 * Holds one user's cooldown end time for a single command.
 */
package com.lorritor

data class ChatCommandUserCooldown(
    val command_id: Long,
    val channel_id: String,
    val user_id: String,
    val cooldown_until: String
)
