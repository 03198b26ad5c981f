package data.repositories

import app.cash.sqldelight.db.QueryResult
import java.time.Instant
import model.DisruptedChatCommandModel

interface DisruptedChatCommandRepository {
    fun getAll(channelId: String): List<DisruptedChatCommandModel>

    fun insert(command: DisruptedChatCommandModel): QueryResult<Long>

    fun update(command: DisruptedChatCommandModel): QueryResult<Long>

    fun delete(id: Long): QueryResult<Long>

    /**
     * The flag is passed as a Long rather than a Boolean.
     */
    fun enable(
        id: Long,
        bool: Long,
    ): QueryResult<Long>

    fun getCooldownDetails(id: Int): ChatCommandCooldownDetails?

    fun setCooldownUntil(
        id: Long,
        until: Instant,
    ): QueryResult<Long>

    /**
     * Looks up one command by channel and name; null when none matches.
     */
    fun getEnabledCommand(
        channelId: String,
        name: String,
    ): DisruptedChatCommandModel?
}
