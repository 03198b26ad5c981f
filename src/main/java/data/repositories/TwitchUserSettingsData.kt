/*
 * Input shapes for TwitchUserSettingsRepository: Insert needs both fields, while every Update
 * field is nullable and defaults to null.
 */
package data.repositories

sealed class TwitchUserSettingsData {
    data class Insert(
        val accessToken: String,
        val userId: String,
    )

    data class Update(
        val accessToken: String? = null,
        val userId: String? = null,
        val affiliatePartner: Boolean? = null,
    )
}
