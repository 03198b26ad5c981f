/*
 * One settings row as read from the database, with an optional value.
 */
package com.lorritor

public data class AppUserSettings(
  public val id: Long,
  public val config_type: String,
  public val value_: String?,
)
