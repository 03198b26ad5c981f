/*
 * Turns a follow or subscribe event into at most one disruptor activation. It records the user's
 * status in the cache, then picks a random enabled trigger of the configured type for the
 * broadcaster's channel and launches it through the engine. Follow events from a user already
 * cached as a follower stop before any lookup, while subscribe events are never skipped. Any other
 * event type only produces the log line.
 */
package consumers

import com.github.twitch4j.eventsub.events.ChannelFollowEvent
import com.github.twitch4j.eventsub.events.ChannelSubscribeEvent

import data.LRUCache
import data.repositories.DisruptedTriggerRepository

import io.github.oshai.kotlinlogging.KotlinLogging

import java.time.Instant
import java.util.UUID

import model.ChannelSupportAction
import model.DisruptorActivationModel
import model.DisruptorActivationStatus

import orchestrator.DisruptorEngine

class ChannelFollowSubscribeEventConsumer<T>(
  private val disruptorEngine: DisruptorEngine,
  private val disruptedTriggerRepository: DisruptedTriggerRepository,
  private val triggerType: ChannelSupportAction,
  private val cache: LRUCache<String, FollowSubscribeStatus>
) : EventConsumer<T> {
  private val logger = KotlinLogging.logger { }

  override fun accept(event: T) {
    logger.info { "Received trigger event: $event" }
    val details: EventDetails? = when (event) {
      is ChannelFollowEvent -> {
        val status = cache[event.userId]
        // A cached follower == true means this user's follow was already handled, so repeated
        // follow events are dropped while the entry remains in the cache.
        if (status != null && status.follower == true) {
          logger.info { "Follow event ignored - user ${event.userName} is already a known follower" }
          return // User is already a known follower, ignore
        }
        // Update cache with new follower info
        cache[event.userId] = cache[event.userId]?.copy(follower = true)
          ?: FollowSubscribeStatus(follower = true, subscriber = null)

        // The cache is marked before any trigger lookup, so the user counts as a follower even
        // when no enabled trigger exists and nothing launches.
        EventDetails(
          userId = event.userId,
          username = event.userName,
          channelId = event.broadcasterUserId
        )
      }

      is ChannelSubscribeEvent -> {

        // Update cache with new subscriber info
        cache[event.userId] = cache[event.userId]?.copy(subscriber = true)
          ?: FollowSubscribeStatus(follower = null, subscriber = true)

        // Subscribe keeps any known follower flag through copy but never checks the cache first.
        EventDetails(
          userId = event.userId,
          username = event.userName,
          channelId = event.broadcasterUserId
        )
      }

      else -> null
    }

    details?.let {
      // triggerType comes from the constructor, not from the event. randomOrNull returns null on
      // an empty list, so with no enabled trigger nothing launches.
      disruptedTriggerRepository.getEnabled(
        channelId = it.channelId,
        triggerType = triggerType
      ).randomOrNull()?.let {trigger ->
        disruptorEngine.launch(
          DisruptorActivationModel(
            activationId = UUID.randomUUID().toString(),
            channelId = details.channelId,
            userId = details.userId,
            username = details.username,
            disruptorType = trigger.triggerBaseModel.disruptor,
            triggerType = trigger.triggerBaseModel.trigger,
            status = DisruptorActivationStatus.PENDING,
            requestedAt = Instant.now()
          ),
          duration = trigger.triggerBaseModel.duration
        )
      }

    }
  }
}
