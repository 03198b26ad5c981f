/*
 * Handles subscribe events by delegating accept to a ChannelFollowSubscribeEventConsumer built
 * from the same four constructor values, which updates the cache and launches any matching
 * trigger.
 */
package consumers

import com.github.twitch4j.eventsub.events.ChannelSubscribeEvent

import data.LRUCache
import data.repositories.DisruptedTriggerRepository

import model.ChannelSupportAction

import orchestrator.DisruptorEngine

class ChannelSubscribeEventConsumer(
    private val disruptorEngine: DisruptorEngine,
    private val disruptedTriggerRepository: DisruptedTriggerRepository,
    private val triggerType: ChannelSupportAction,
    private val cache: LRUCache<String, FollowSubscribeStatus>
) : EventConsumer<ChannelSubscribeEvent> by ChannelFollowSubscribeEventConsumer<ChannelSubscribeEvent>(
    disruptorEngine = disruptorEngine,
    disruptedTriggerRepository = disruptedTriggerRepository,
    triggerType = triggerType,
    cache = cache
) {


}
