/*
 * Declares the storage operations for disrupted triggers and converts a stored trigger row into
 * the base model that every trigger variant is built on.
 */
package data.repositories

import app.cash.sqldelight.db.QueryResult
import com.lorritor.DisruptedTrigger
import model.ChannelSupportAction
import model.DisruptedTriggerBaseModel
import model.DisruptedTriggerModel
import model.DisruptorType
import unnamed.toBoolean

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
        enabled: Long,
    ): QueryResult<Long>
}

/**
 * Enum columns are parsed with valueOf, so a stored trigger_type or disruptor_type that matches no
 * constant throws IllegalArgumentException. Duration and id are narrowed from Long to Int.
 */
@Suppress("ktlint:standard:function-naming")
fun DisruptedTrigger.toTriggerBase(): DisruptedTriggerBaseModel =
    DisruptedTriggerBaseModel(
        trigger = ChannelSupportAction.valueOf(this.trigger_type),
        disruptor = DisruptorType.valueOf(this.disruptor_type),
        duration = this.duration.toInt(),
        enabled = this.enabled.toBoolean(),
        id = this.id.toInt(),
    )
