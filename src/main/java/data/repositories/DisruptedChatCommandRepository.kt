package data.repositories

import java.time.Instant
import model.DisruptedChatCommandModel

interface DisruptedChatCommandRepository {
    fun getAll(channelId: String): List<DisruptedChatCommandModel>

    fun insert(command: DisruptedChatCommandModel)

    fun update(command: DisruptedChatCommandModel)

    fun delete(id: Long)

    /**
     * The flag is passed as a Long rather than a Boolean.
     */
    fun enable(
        id: Long,
        bool: Long,
    )

    fun getCooldownDetails(id: Int): ChatCommandCooldownDetails?

    fun setCooldownUntil(
        id: Long,
        until: Instant,
    )

    /**
     * Looks up one command by channel and name; null when none matches.
     */
    fun getEnabledCommand(
        channelId: String,
        name: String,
    ): DisruptedChatCommandModel?
}
