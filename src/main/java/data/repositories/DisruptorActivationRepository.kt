/*
 * Declares how disruptor activations are saved and listed per channel, and how they are later
 * stamped with a trigger time and status by activation id.
 */
package data.repositories

import java.time.Instant
import model.DisruptorActivationModel
import model.DisruptorActivationStatus

interface DisruptorActivationRepository {
    fun insert(disruptorActivationModel: DisruptorActivationModel)

    fun getAll(channelId: String): List<DisruptorActivationModel>

    fun updateTriggeredAt(
        triggeredAt: Instant,
        status: DisruptorActivationStatus,
        activationId: String,
    )
}
