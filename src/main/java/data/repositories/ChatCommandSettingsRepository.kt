/*
 * Contract for a channel's chat command cooldown settings: upsert the durations, update all
 * fields, or read them back.
 */
package data.repositories

interface ChatCommandSettingsRepository {
    fun upsertCooldownDuration(settings: ChatCommandsSettingsData.Insert)
    fun update(settings: ChatCommandsSettingsData.Update)
    fun select(channelId: String): ChatCommandsSettingsModel?
}
