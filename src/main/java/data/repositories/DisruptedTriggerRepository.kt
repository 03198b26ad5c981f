package data.repositories

import app.cash.sqldelight.db.QueryResult
import com.lorritor.DisruptedTrigger
import model.ChannelSupportAction
import model.DisruptedTriggerModel

/**
 * Triggers are stored per channel; insert returns the new row id so callers can attach related
 * config such as cheer costs.
 */
interface DisruptedTriggerRepository {
    fun getAll(channelId: String): List<DisruptedTriggerModel>

    fun getEnabled(
        channelId: String,
        triggerType: ChannelSupportAction,
    ): List<DisruptedTriggerModel>

    fun insert(disruptedTrigger: DisruptedTrigger): Long

    fun update(disruptedTrigger: DisruptedTrigger): QueryResult<Long>

    fun delete(id: Long): QueryResult<Long>

    fun enable(
        id: Long,
        bool: Long,
    ): QueryResult<Long>
}
