/*
 * Holds a Twitch access token and user id, with affiliatePartner allowed to be null.
 */
package model

data class TwitchUserSettingsModel(
    val accessToken: String,
    val userId: String,
    val affiliatePartner: Boolean?
)
