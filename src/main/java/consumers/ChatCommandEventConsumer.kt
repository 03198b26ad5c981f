/*
 * Turns chat messages that start with "!" into disruptor launches. It looks up an enabled command
 * for the broadcaster's channel using the cleaned text. Unless the chatter is the broadcaster, it
 * checks the chatter's eligibility. It then hands DisruptorEngine a PENDING chat activation
 * together with the command's duration. Cooldowns are updated only inside the lambda passed to
 * launch, so when and whether that happens is decided by the engine.
 */
package consumers

import com.github.twitch4j.eventsub.events.ChannelChatMessageEvent
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.Instant
import java.util.UUID
import java.util.function.Consumer
import model.DisruptorActivationModel
import model.DisruptorActivationStatus
import model.EngagementType
import orchestrator.DisruptorEngine
import service.ChatCommandService

class ChatCommandEventConsumer(
    private val chatCommandService: ChatCommandService,
    private val disruptorEngine: DisruptorEngine
) : Consumer<ChannelChatMessageEvent> {

    private val logger = KotlinLogging.logger {}

    override fun accept(event: ChannelChatMessageEvent) {
        if (event.message.cleanedText.startsWith("!")) {
            logger.info { "Received command ${event.message.cleanedText}" }
            // The whole cleaned text, including anything after the command word, is the lookup
            // key. When no enabled command matches, the method returns and nothing is launched.
            val chatCommand = chatCommandService.getEnabledCommand(event.broadcasterUserId, event.message.cleanedText)
                ?: return
            // The broadcaster bypasses the eligibility check
            if (event.chatterUserId != event.broadcasterUserId && !chatCommandService.isUserEligibleForTrigger(
                    Chatter(event.chatterUserId, event.chatterUserName),
                    chatCommand
                )
            ) {
                // An ineligible chatter is dropped silently, and their cooldowns are not updated.
                return
            }
            disruptorEngine.launch(
                DisruptorActivationModel(
                    UUID.randomUUID().toString(),
                    event.broadcasterUserId,
                    event.chatterUserId,
                    event.chatterUserName,
                    chatCommand.disruptor,
                    EngagementType.CHAT,
                    DisruptorActivationStatus.PENDING,
                    Instant.now()
                ),
                chatCommand.duration
            ) {
                // The cooldown is recorded per chatter, channel and command id. The !! throws if
                // the matched command has no id.
                chatCommandService.updateChatCommandCooldowns(
                    event.chatterUserId,
                    event.broadcasterUserId,
                    chatCommand.id!!
                )
            }
        }
    }
}
