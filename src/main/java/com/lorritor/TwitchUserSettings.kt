/*
 * Single settings row pairing an access token with a user id and affiliate flag.
 */
package com.lorritor

public data class TwitchUserSettings(
  public val id: Long,
  public val access_token: String,
  public val user_id: String,
  public val affiliate_partner: Long?,
)
