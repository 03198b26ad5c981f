/*
 * Handles follow events by delegating accept to a ChannelFollowSubscribeEventConsumer built from
 * the same four constructor values, so caching, filtering and the trigger launch all happen there.
 */
package consumers

import com.github.twitch4j.eventsub.events.ChannelFollowEvent

import data.LRUCache
import data.repositories.DisruptedTriggerRepository

import model.ChannelSupportAction

import orchestrator.DisruptorEngine

class ChannelFollowEventConsumer(
    private val disruptorEngine: DisruptorEngine,
    private val disruptedTriggerRepository: DisruptedTriggerRepository,
    private val triggerType: ChannelSupportAction,
    private val cache: LRUCache<String, FollowSubscribeStatus>
) : EventConsumer<ChannelFollowEvent> by ChannelFollowSubscribeEventConsumer<ChannelFollowEvent>(
    disruptorEngine = disruptorEngine,
    disruptedTriggerRepository = disruptedTriggerRepository,
    triggerType = triggerType,
    cache = cache
) {


}
