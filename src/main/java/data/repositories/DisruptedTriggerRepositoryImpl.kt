/*
 * Reads and writes disrupted triggers and builds a typed model for each row according to its
 * stored trigger type. Follow and sub rows need only the base fields from toTriggerBase. Cheer
 * rows also pull their cost settings from CheerTriggerConfigRepository, with one lookup per cheer
 * row. Writes take the raw DisruptedTrigger row, and insert returns the id of the new row.
 */
package data.repositories

import com.lorritor.Database
import com.lorritor.DisruptedTrigger
import model.ChannelSupportAction
import model.DisruptedTriggerModel
import model.DisruptedTriggerModel.CheerModel
import model.DisruptedTriggerModel.FollowModel
import model.DisruptedTriggerModel.SubModel

class DisruptedTriggerRepositoryImpl(
    private val database: Database,
    private val cheerTriggerConfigRepository: CheerTriggerConfigRepository,
) : DisruptedTriggerRepository {
    override fun getAll(channelId: String): List<DisruptedTriggerModel> =
        database.disruptedTriggerQueries.selectAll(channelId).executeAsList()
            .map {
                when (ChannelSupportAction.valueOf(it.trigger_type)) {
                    ChannelSupportAction.FOLLOW -> FollowModel(triggerBaseModel = it.toTriggerBase())
                    ChannelSupportAction.SUB -> SubModel(triggerBaseModel = it.toTriggerBase())
                    ChannelSupportAction.CHEER -> {
                        // Each cheer row adds one more lookup by trigger id, so a channel with n
                        // cheer triggers runs n extra queries.
                        val cheerConfig = cheerTriggerConfigRepository.get(id = it.id)
                        CheerModel(
                            triggerBaseModel = it.toTriggerBase(),
                            cost = cheerConfig.cost.toInt().takeIf { cost -> cost != 0 },
                            minCost = cheerConfig.min_cost?.toInt(),
                            maxCost = cheerConfig.max_cost?.toInt(),
                        )
                    }
                }
            }

    override fun getEnabled(
        channelId: String,
        triggerType: ChannelSupportAction,
    ): List<DisruptedTriggerModel> =
        database.disruptedTriggerQueries.selectEnabled(
            channel_id = channelId,
            trigger_type = triggerType.name,
        ).executeAsList()
            .map {
                when (ChannelSupportAction.valueOf(it.trigger_type)) {
                    ChannelSupportAction.FOLLOW -> FollowModel(triggerBaseModel = it.toTriggerBase())
                    ChannelSupportAction.SUB -> SubModel(triggerBaseModel = it.toTriggerBase())
                    ChannelSupportAction.CHEER -> {
                        val cheerConfig = cheerTriggerConfigRepository.get(id = it.id)
                        CheerModel(
                            triggerBaseModel = it.toTriggerBase(),
                            cost = cheerConfig.cost.toInt().takeIf { cost -> cost != 0 },
                            minCost = cheerConfig.min_cost?.toInt(),
                            maxCost = cheerConfig.max_cost?.toInt(),
                        )
                    }
                }
            }

    override fun insert(disruptedTrigger: DisruptedTrigger): Long =
        database.transactionWithResult {
            database.disruptedTriggerQueries.insert(
                trigger_type = disruptedTrigger.trigger_type,
                channel_id = disruptedTrigger.channel_id,
                disruptor_type = disruptedTrigger.disruptor_type,
                duration = disruptedTrigger.duration,
                enabled = disruptedTrigger.enabled,
            )
            return@transactionWithResult database.disruptedTriggerQueries.lastInsertedRowId()
                .executeAsOne().toLong()
        }

    /**
     * Every column except channel_id is overwritten on the row that matches disruptedTrigger.id,
     * so this call cannot move a trigger to another channel.
     */
    override fun update(disruptedTrigger: DisruptedTrigger) =
        database.disruptedTriggerQueries.update(
            trigger_type = disruptedTrigger.trigger_type,
            disruptor_type = disruptedTrigger.disruptor_type,
            duration = disruptedTrigger.duration,
            enabled = disruptedTrigger.enabled,
            id = disruptedTrigger.id,
        )

    override fun delete(id: Long) = database.disruptedTriggerQueries.delete(id)

    override fun enable(
        id: Long,
        enabled: Long,
    ) = database.disruptedTriggerQueries.enable(enabled = enabled, id = id)
}
