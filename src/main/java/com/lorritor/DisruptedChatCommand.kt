/*
 * A row of DisruptedChatCommand: a named channel command with disruptor settings, optional
 * cooldowns and Long-valued flags.
 */
package com.lorritor

data class DisruptedChatCommand(
  val id: Long,
  val channel_id: String,
  val name: String,
  val disruptor_type: String,
  val duration: Long,
  val command_cooldown: Long?,
  val command_cooldown_until: String?,
  val user_cooldown: Long?,
  val enabled: Long,
  val followers_restricted: Long,
  val subscribers_restricted: Long,
)
