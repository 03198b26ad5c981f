/*
 * Launches a disruptor for each channel-point redemption whose reward has a stored mapping, using
 * the stored disruptor type and duration.
 */
package consumers

import com.github.twitch4j.eventsub.events.CustomRewardRedemptionAddEvent
import data.repositories.DisruptedChannelRewardRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.Instant
import java.util.UUID
import java.util.function.Consumer
import model.DisruptorActivationModel
import model.DisruptorActivationStatus
import model.EngagementType
import orchestrator.DisruptorEngine

class CustomRewardRedemptionAddEventConsumer(
    private val disruptorEngine: DisruptorEngine,
    private val disruptedChannelRewardRepository: DisruptedChannelRewardRepository
) : Consumer<CustomRewardRedemptionAddEvent> {

    private val logger = KotlinLogging.logger {}

    override fun accept(event: CustomRewardRedemptionAddEvent) {
        logger.info { "Received a redemption event $event" }
        // The mapping is looked up by reward id only, not by broadcaster. Redemptions of unmapped
        // rewards are logged but otherwise ignored.
        val model = disruptedChannelRewardRepository.find(event.reward.id)

        if (model != null) {
            disruptorEngine.launch(
                DisruptorActivationModel(
                    UUID.randomUUID().toString(),
                    event.broadcasterUserId,
                    event.userId,
                    event.userName,
                    model.type,
                    EngagementType.CHANNEL_POINTS,
                    DisruptorActivationStatus.PENDING,
                    Instant.now()
                ),
                model.duration
            )
        }
    }
}
