/*
 * Contract for storing one Twitch user settings record: upsert, partial update, a nullable select
 * and delete.
 */
package data.repositories

import model.TwitchUserSettingsModel

interface TwitchUserSettingsRepository {

    fun upsert(settings: TwitchUserSettingsData.Insert)

    fun update(settings: TwitchUserSettingsData.Update)

    fun select(): TwitchUserSettingsModel?

    fun delete()
}
