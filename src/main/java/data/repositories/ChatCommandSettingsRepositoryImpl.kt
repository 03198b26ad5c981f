/*
 * Maps a channel's chat command settings to and from the database: Int durations are widened to
 * Long and the until Instant is stored as text on write, then narrowed and parsed back on read.
 */
package data.repositories

import com.lorritor.Database
import java.time.Instant

class ChatCommandSettingsRepositoryImpl(
    private val database: Database
) : ChatCommandSettingsRepository {
    /**
     * Writes only the two durations; a null duration stays null through toLong.
     */
    override fun upsertCooldownDuration(settings: ChatCommandsSettingsData.Insert) {
        database.chatCommandsSettingsQueries
            .upsertCooldownDuration(
                channel_id = settings.channelId,
                global_cooldown_duration = settings.globalCooldownDuration?.toLong(),
                global_cooldown_per_user_duration = settings.globalCooldownPerUser?.toLong()
            )
    }

    /**
     * Passes both durations and the until instant for the channel, with nulls forwarded unchanged
     * to the query.
     */
    override fun update(settings: ChatCommandsSettingsData.Update) {
        database.chatCommandsSettingsQueries
            .update(
                global_cooldown_duration = settings.globalCooldownDuration?.toLong(),
                global_cooldown_per_user_duration = settings.globalCooldownPerUser?.toLong(),
                global_cooldown_until = settings.globalCooldownUntil?.toString(),
                channel_id = settings.channelId
            )
    }

    /**
     * Returns null when the channel has no row. toInt keeps only the low 32 bits, so a stored
     * 2147483648 reads back as -2147483648.
     */
    override fun select(channelId: String): ChatCommandsSettingsModel? {
        return database.chatCommandsSettingsQueries
            .select(channel_id = channelId)
            .executeAsOneOrNull()
            ?.let{ settings ->
                ChatCommandsSettingsModel(
                    globalCooldownDuration = settings.global_cooldown_duration?.toInt(),
                    globalCooldownPerUser = settings.global_cooldown_per_user_duration?.toInt(),
                    globalCooldownUntil = settings.global_cooldown_until?.let(Instant::parse)
                )
            }
    }
}
