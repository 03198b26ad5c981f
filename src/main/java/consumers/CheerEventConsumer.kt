/*
 * Launches a disruptor when a cheer's bit count matches an enabled trigger of the configured
 * support action in the channel. Any trigger that matches on exact cost or on range is a
 * candidate, and one is picked at random, so overlapping triggers take turns by chance.
 */
package consumers

import com.github.twitch4j.eventsub.events.ChannelCheerEvent
import data.repositories.DisruptedTriggerRepository
import java.time.Instant
import java.util.UUID
import java.util.function.Consumer
import model.ChannelSupportAction
import model.DisruptedTriggerModel
import model.DisruptorActivationModel
import model.DisruptorActivationStatus
import orchestrator.DisruptorEngine

class CheerEventConsumer(
    private val disruptorEngine: DisruptorEngine,
    private val disruptedTriggerRepository: DisruptedTriggerRepository,
    private val triggerType: ChannelSupportAction
) : Consumer<ChannelCheerEvent> {

    /**
     * Each enabled trigger is cast to CheerModel, so triggerType must only return cheer models;
     * any other subtype throws ClassCastException. The range check includes both ends: with
     * minCost 100 and maxCost 500, both a 100-bit and a 500-bit cheer match.
     */
    override fun accept(event: ChannelCheerEvent) {
        // A trigger matches on its exact cost or on its min..max range
        val trigger = disruptedTriggerRepository.getEnabled(event.broadcasterUserId, triggerType)
            .filter { (it as DisruptedTriggerModel.CheerModel).let { cheerModel ->
                (cheerModel.cost != null && cheerModel.cost.toInt() == event.bits)
                        || (cheerModel.minCost != null && cheerModel.maxCost != null
                        && event.bits in cheerModel.minCost..cheerModel.maxCost)
            } }.randomOrNull()

        // With no match the cheer is ignored. When a trigger matches, the engagement type is taken
        // from the trigger itself rather than a fixed value.
        if (trigger != null) {
            disruptorEngine.launch(
                DisruptorActivationModel(
                    UUID.randomUUID().toString(),
                    event.broadcasterUserId,
                    event.userId,
                    event.userName,
                    trigger.triggerBaseModel.disruptor,
                    trigger.triggerBaseModel.trigger,
                    DisruptorActivationStatus.PENDING,
                    Instant.now()
                ),
                trigger.triggerBaseModel.duration
            )
        }
    }
}
