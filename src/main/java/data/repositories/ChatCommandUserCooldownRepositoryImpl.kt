/*
 * Stores per-user chat command cooldowns through the generated chat command user cooldown queries.
 * The end time is saved as text and read back as an Instant, so upsert and getUserCommandCooldown
 * must use the same format.
 */
package data.repositories

import com.lorritor.Database
import java.time.Instant
import model.ChatCommandUserCooldownModel

class ChatCommandUserCooldownRepositoryImpl(
    private val database: Database,
) : ChatCommandUserCooldownRepository {
    override fun upsert(userCooldown: ChatCommandUserCooldownModel) {
        database.chatCommandUserCooldownQueries.upsert(
            command_id = userCooldown.commandId.toLong(),
            user_id = userCooldown.userId,
            channel_id = userCooldown.channelId,
            cooldown_until = userCooldown.until.toString(),
        )
    }

    override fun getUserCommandCooldown(commandId: Int, userId: String): Instant? {
        val rawCooldownDate = database.chatCommandUserCooldownQueries
            .getCommandCooldown(commandId.toLong(), userId)
            .executeAsOneOrNull()
        // Returns null when no row matches the command and user; the channel is not part of this
        // lookup.
        return rawCooldownDate?.let(Instant::parse)
    }

    override fun deleteCommandCooldowns(commandId: Long) {
        database.chatCommandUserCooldownQueries.deleteCommandCooldowns(commandId)
    }
}
