/*
 * Persists disruptor activations through the generated disruptorActivationQueries, storing enums
 * by constant name and instants as ISO-8601 text from Instant.toString. getAll reverses that
 * encoding with valueOf, fromName and Instant.parse, so rows written by insert and
 * updateTriggeredAt read back as the same values.
 */
package data.repositories

import com.lorritor.Database
import java.time.Instant
import model.AudienceInteraction
import model.DisruptorActivationModel
import model.DisruptorActivationStatus
import model.DisruptorType

class DisruptorActivationRepositoryImpl(
    val database: Database,
) : DisruptorActivationRepository {

    override fun insert(disruptorActivationModel: DisruptorActivationModel) {
        database.disruptorActivationQueries.insert(
            activation_id = disruptorActivationModel.activationId,
            channel_id = disruptorActivationModel.channelId,
            user_id = disruptorActivationModel.userId,
            username = disruptorActivationModel.username,
            disruptor_type = disruptorActivationModel.disruptorType.name,
            trigger_type = (disruptorActivationModel.triggerType as Enum<*>).name,
            status = disruptorActivationModel.status.name,
            requested_at = disruptorActivationModel.requestedAt.toString(),
        )
    }

    override fun getAll(channelId: String): List<DisruptorActivationModel> {
        return database.disruptorActivationQueries
            .selectAll(channelId = channelId)
            .executeAsList()
            .map {
                DisruptorActivationModel(
                    activationId = it.activation_id,
                    channelId = it.channel_id,
                    userId = it.user_id,
                    username = it.username,
                    disruptorType = DisruptorType.valueOf(it.disruptor_type),
                    triggerType = AudienceInteraction.fromName(it.trigger_type),
                    status = DisruptorActivationStatus.valueOf(it.status),
                    requestedAt = Instant.parse(it.requested_at),
                    triggeredAt = it.triggered_at?.let { Instant.parse(it) },
                )
            }
    }

    /**
     * Writes triggered_at and status together for the row with this activationId, with the instant
     * as text that getAll can parse.
     */
    override fun updateTriggeredAt(triggeredAt: Instant, status: DisruptorActivationStatus, activationId: String) {
        database.disruptorActivationQueries.updateTriggeredAt(
            triggered_at = triggeredAt.toString(),
            status = status.name,
            activation_id = activationId,
        )
    }
}
