/*
 * Persists per-user, per-channel cooldown expiries, writing each expiry as text and parsing it
 * back into an Instant on read.
 */
package data.repositories

import com.lorritor.Database
import java.time.Instant
import model.ChatCommandGlobalUserCooldownModel

class ChatCommandGlobalUserCooldownRepositoryImpl(
    private val database: Database
) : ChatCommandGlobalUserCooldownRepository {
    /**
     * The text stored for until must be something Instant.parse accepts, because getUserCooldown
     * parses this column back.
     */
    override fun upsert(userCooldown: ChatCommandGlobalUserCooldownModel) {
        database.chatCommandGlobalUserCooldownQueries
            .upsert(
                user_id = userCooldown.userId,
                channel_id = userCooldown.channelId,
                cooldown_until = userCooldown.until.toString()
            )
    }

    /**
     * Returns null when the user has no row in that channel; Instant.parse throws
     * DateTimeParseException if the stored text is not in ISO-8601 form.
     */
    override fun getUserCooldown(channelId: String, userId: String) = database
        .chatCommandGlobalUserCooldownQueries
        .getUserCooldown(user_id = userId, channel_id = channelId )
        .executeAsOneOrNull()?.let{ until -> Instant.parse(until)}

    /**
     * Clears the cooldowns of every user in the given channel at once.
     */
    override fun deleteAll(channelId: String) {
        database
            .chatCommandGlobalUserCooldownQueries
            .deleteAllCooldowns(channel_id = channelId)
    }
}
