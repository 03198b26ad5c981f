/*
 * Holds optional command and user cooldowns plus the command-cooldown end time.
 */
package com.lorritor

public data class GetCooldownDetails(
  public val command_cooldown: Long?,
  public val user_cooldown: Long?,
  public val command_cooldown_until: String?,
)
