/*
 * Connects the logged-in user's channel to live event handling. For each kind of channel activity,
 * it registers an EventSub subscription on the client's event socket, scoped to that user's
 * channel, and attaches a consumer for the matching event type to the event manager. Cheer,
 * subscribe, follow and reward-redemption consumers hand events to the shared disruptor engine
 * with their repository. Chat messages first pass through a chat command service that uses
 * settings and cooldown repositories. The subscribe, follow and chat command paths share one LRU
 * cache of follow/subscribe status.
 */
package service

import com.github.philippheuer.credentialmanager.domain.OAuth2Credential
import com.github.twitch4j.TwitchClient
import com.github.twitch4j.eventsub.events.ChannelChatMessageEvent
import com.github.twitch4j.eventsub.events.ChannelCheerEvent
import com.github.twitch4j.eventsub.events.ChannelFollowEvent
import com.github.twitch4j.eventsub.events.ChannelSubscribeEvent
import com.github.twitch4j.eventsub.events.CustomRewardRedemptionAddEvent
import com.github.twitch4j.eventsub.subscriptions.SubscriptionTypes
import consumers.ChannelFollowEventConsumer
import consumers.ChannelSubscribeEventConsumer
import consumers.ChatCommandEventConsumer
import consumers.CheerEventConsumer
import consumers.CustomRewardRedemptionAddEventConsumer
import consumers.FollowSubscribeStatus
import data.LRUCache
import data.repositories.ChatCommandGlobalUserCooldownRepository
import data.repositories.ChatCommandSettingsRepository
import data.repositories.ChatCommandUserCooldownRepository
import data.repositories.DisruptedChannelRewardRepository
import data.repositories.DisruptedChatCommandRepository
import data.repositories.DisruptedTriggerRepository
import model.ChannelSupportAction
import model.LoggedInUser
import orchestrator.DisruptorEngine

class TwitchClientInitService(
    private val loggedInUser: LoggedInUser,
    private val twitchClient: TwitchClient,
    private val disruptorEngine: DisruptorEngine,
    private val disruptedChannelRewardRepository: DisruptedChannelRewardRepository,
    private val disruptedTriggerRepository: DisruptedTriggerRepository,
    private val disruptedChatCommandRepository: DisruptedChatCommandRepository,
    private val lruCache: LRUCache<String, FollowSubscribeStatus>,
    private val oAuth2Credential: OAuth2Credential,
    private val chatCommandGlobalUserCooldownRepository: ChatCommandGlobalUserCooldownRepository,
    private val chatCommandUserCooldownRepository: ChatCommandUserCooldownRepository,
    private val chatCommandSettingsRepository: ChatCommandSettingsRepository,
) {
    /**
     * Runs inside with(twitchClient), so eventSocket, eventManager, chat and the bare this below
     * all refer to the injected client.
     */
    fun initTwitchClient(): Unit =
        with(twitchClient) {
            // Cheers on the user's own channel reach a consumer tagged with
            // ChannelSupportAction.CHEER and given the trigger repository.
            eventSocket.register(SubscriptionTypes.CHANNEL_CHEER.prepareSubscription({
                it.broadcasterUserId(loggedInUser.userId).build()
            }, null))
            eventManager.onEvent(ChannelCheerEvent::class.java, CheerEventConsumer(
                disruptorEngine,
                disruptedTriggerRepository,
                ChannelSupportAction.CHEER
            ))

            // Subscriptions work like cheers but are tagged SUB, and their consumer also receives
            // the shared cache.
            eventSocket.register(SubscriptionTypes.CHANNEL_SUBSCRIBE.prepareSubscription({
                it.broadcasterUserId(loggedInUser.userId).build()
            }, null))
            eventManager.onEvent(ChannelSubscribeEvent::class.java, ChannelSubscribeEventConsumer(
                disruptorEngine,
                disruptedTriggerRepository,
                ChannelSupportAction.SUB,
                lruCache
            ))

            // This subscription takes both a moderator id and a broadcaster id, and the logged-in
            // user fills both. Because the builder is mutated in place, only the last call needs
            // build().
            eventSocket.register(SubscriptionTypes.CHANNEL_FOLLOW_V2.prepareSubscription({
                it.moderatorUserId(loggedInUser.userId)
                it.broadcasterUserId(loggedInUser.userId).build()
            }, null))

            eventManager.onEvent(ChannelFollowEvent::class.java, ChannelFollowEventConsumer(
                disruptorEngine,
                disruptedTriggerRepository,
                ChannelSupportAction.FOLLOW,
                lruCache
            ))

            // Chat messages are read for the user's own channel as that same user. Their handler
            // is attached further down, after the redemption subscription.
            eventSocket.register(SubscriptionTypes.CHANNEL_CHAT_MESSAGE.prepareSubscription({
                it.broadcasterUserId(loggedInUser.userId)
                it.userId(loggedInUser.userId).build()
            }, null))

            eventSocket.register(
                SubscriptionTypes.CHANNEL_POINTS_CUSTOM_REWARD_REDEMPTION_ADD.prepareSubscription({
                    it.broadcasterUserId(loggedInUser.userId).build()
                }, null)
            )


            // Channel point redemptions go to the engine with only the disrupted channel reward
            // repository, without the cache.
            eventManager.onEvent(CustomRewardRedemptionAddEvent::class.java, CustomRewardRedemptionAddEventConsumer(
                disruptorEngine,
                disruptedChannelRewardRepository
            ))

            // The chat command service is built here from the three settings and cooldown
            // repositories, the disrupted command repository and the shared cache. Passing this
            // gives the chatter service the same TwitchClient, while the sender wraps that
            // client's chat, so both act with the one credential.
            eventManager.onEvent(
                ChannelChatMessageEvent::class.java, ChatCommandEventConsumer(
                ChatCommandServiceImpl(
                    chatCommandSettingsRepository,
                    chatCommandGlobalUserCooldownRepository,
                    chatCommandUserCooldownRepository,
                    disruptedChatCommandRepository,
                    lruCache,
                    ChatterServiceImpl(this, oAuth2Credential),
                    TwitchChatMessageSender(chat, oAuth2Credential)
                ), disruptorEngine
            ))
        }
}
