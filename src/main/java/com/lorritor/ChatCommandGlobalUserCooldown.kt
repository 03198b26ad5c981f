/*
 * One cooldown row: user, channel and cooldown end, stored as text.
 */
package com.lorritor

public data class ChatCommandGlobalUserCooldown(
  public val user_id: String,
  public val channel_id: String,
  public val cooldown_until: String,
)
