/*
 * Decides whether a chatter may trigger a chat command, and records the cooldowns that follow a
 * trigger. isUserEligibleForTrigger runs its checks in a fixed order: follower, subscriber,
 * channel-wide cooldown, per-user channel cooldown, command cooldown, then per-user command
 * cooldown. It stops at the first failing check after sending one chat message that explains why.
 * Follower and subscriber answers are kept in a shared LRU cache keyed by user id, and each field
 * is filled only when first needed. updateChatCommandCooldowns writes the "until" instants that
 * those cooldown checks later read back through the same repositories.
 */
package service

import consumers.Chatter
import consumers.FollowSubscribeStatus

import data.LRUCache
import data.repositories.ChatCommandGlobalUserCooldownRepository
import data.repositories.ChatCommandSettingsRepository
import data.repositories.ChatCommandUserCooldownRepository
import data.repositories.ChatCommandsSettingsData
import data.repositories.DisruptedChatCommandRepository

import io.github.oshai.kotlinlogging.KotlinLogging

import java.time.Duration
import java.time.Instant

import model.ChatCommandGlobalUserCooldownModel
import model.ChatCommandUserCooldownModel
import model.DisruptedChatCommandModel

class ChatCommandServiceImpl(
  private val chatCommandSettingsRepository: ChatCommandSettingsRepository,
  private val chatCommandGlobalUserCooldownRepository: ChatCommandGlobalUserCooldownRepository,
  private val chatCommandUserCooldownRepository: ChatCommandUserCooldownRepository,
  private val disruptedChatCommandRepository: DisruptedChatCommandRepository,
  private val cache: LRUCache<String, FollowSubscribeStatus>,
  private val chatterService: ChatterService,
  private val chatMessageSender: TwitchChatMessageSender,
) : ChatCommandService {
  private val logger = KotlinLogging.logger {}

  /**
   * Returns false at the first failing check, having already sent one chat message naming the
   * reason. Returns true only when every enabled restriction passes and every stored cooldown has
   * expired or is absent.
   */
  override fun isUserEligibleForTrigger(
    chatter: Chatter,
    chatCommand: DisruptedChatCommandModel,
  ): Boolean {
    logger.info { "Checking if user $chatter is eligible for chat command trigger" }

    if (chatCommand.followersRestricted) {
      logger.info { "Follower check" }

      // A cached status whose follower field is null costs one API call, and copy merges the
      // result so a cached subscriber value is kept. With no cache entry at all, a new entry is
      // stored with subscriber left null. Either way, later checks for the same user skip the API
      // call.
      val isFollower = cache[chatter.userId]?.let { status ->
        status.follower ?: chatterService.isFollower(chatter.userId)
          .also { isFollower ->
            cache[chatter.userId] = status.copy(follower = isFollower)
          }
      } ?: chatterService.isFollower(chatter.userId).also { isFollower ->
        cache[chatter.userId] = FollowSubscribeStatus(follower = isFollower, subscriber = null)
      }

      if (!isFollower) {
        chatMessageSender.send("[Mess My Stream] - @${chatter.username} this command is restricted to followers of the channel.")
        return false
      }
    }

    if (chatCommand.subscribersRestricted) {
      logger.info { "Subscriber check" }

      // Mirrors the follower lookup. When the follower check above has just created the entry,
      // this takes the copy path and keeps the stored follower value.
      val isSub = cache[chatter.userId]?.let { status ->
        status.subscriber ?: chatterService.isSubscriber(chatter.userId)
          .also { isSub ->
            cache[chatter.userId] = status.copy(subscriber = isSub)
          }
      } ?: chatterService.isSubscriber(chatter.userId).also { isSub ->
        cache[chatter.userId] = FollowSubscribeStatus(follower = null, subscriber = isSub)
      }

      if (!isSub) {
        chatMessageSender.send("[Mess My Stream] - @${chatter.username} this command is restricted to subscribers of the channel.")
        return false
      }
    }

    // One instant serves all four cooldown checks, so they compare against the same moment. A
    // cooldown ends exactly at its until instant, because isBefore is false when now equals it.
    val now = Instant.now()

    // Skipped when the channel has no settings row or globalCooldownUntil is null.
    chatCommandSettingsRepository.select(chatCommand.channelId)?.let { chatCommandSettings ->
      chatCommandSettings.globalCooldownUntil?.let { globalCooldownUntil ->
        logger.info { "Now is $now. Chat commands in global cooldown until $globalCooldownUntil." }

        if (now.isBefore(globalCooldownUntil)) {
          // Duration.seconds truncates, so 2.9 seconds remaining is reported as 2.
          val interval =
            Duration.between(now, globalCooldownUntil).seconds

          chatMessageSender.send("[Mess My Stream] - @${chatter.username} commands are in global cooldown. $interval seconds left.")

          return false
        }
      }
    }

    // This is the user's cooldown across every command in the channel, written from
    // globalCooldownPerUser in updateChatCommandCooldowns.
    chatCommandGlobalUserCooldownRepository.getUserCooldown(
      channelId = chatCommand.channelId,
      userId = chatter.userId,
    )?.let { globalUserCooldownUntil ->
      logger.info { "Now is $now. User ${chatter.userId} in cooldown until $globalUserCooldownUntil" }

      if (now.isBefore(globalUserCooldownUntil)) {
        val between =
          Duration.between(now, globalUserCooldownUntil)
        chatMessageSender.send("[Mess My Stream] - @${chatter.username} you can only trigger a new command after ${between.seconds} seconds.")

        return false
      }
    }

    // cooldownUntil comes from the model passed in and is not reloaded, so it reflects the value
    // at the time the command was fetched.
    chatCommand.cooldownUntil?.let { cooldownUntil ->
      logger.info { "Now is $now. Chat command ${chatCommand.id} in cooldown until $cooldownUntil" }

      if (now.isBefore(cooldownUntil)) {
        val interval =
          Duration.between(now, cooldownUntil).seconds

        chatMessageSender.send("[Mess My Stream] - @${chatter.username} this command is in cooldown : $interval seconds left.")

        return false
      }
    }

    // The !! throws a NullPointerException for a command with no id, after every earlier check has
    // passed.
    chatCommandUserCooldownRepository.getUserCommandCooldown(
      commandId = chatCommand.id!!,
      userId = chatter.userId,
    )?.let { userCooldownUntil ->
      logger.info { "Now is $now. User ${chatter.userId} in cooldown for the command ${chatCommand.id} until $userCooldownUntil" }

      if (now.isBefore(userCooldownUntil)) {
        val interval =
          Duration.between(now, userCooldownUntil).seconds

        chatMessageSender.send("[Mess My Stream] - @${chatter.username} you can only trigger this command after $interval seconds.")

        return false
      }
    }

    return true
  }

  /**
   * Each cooldown is written only when its duration is configured, and an absent setting leaves
   * any earlier until value in place. For example, a globalCooldownDuration of 30 stores now plus
   * 30 seconds, which blocks every chatter in the channel until then.
   */
  override fun updateChatCommandCooldowns(
    chatterUserId: String,
    channelId: String,
    chatCommandId: Int,
  ) {
    val now = Instant.now()
    val chatCommandsSettings = chatCommandSettingsRepository.select(channelId)

    // Durations are in seconds. A value of 0 stores an until equal to now, which the eligibility
    // check already treats as expired.
    chatCommandsSettings?.globalCooldownDuration?.let { globalCooldownDuration ->
      logger.info { "Updating globalCooldownUntil for command $chatCommandId" }

      chatCommandSettingsRepository.update(
        ChatCommandsSettingsData.Update(
          channelId = channelId,
          globalCooldownUntil = now.plusSeconds(globalCooldownDuration.toLong()),
        )
      )
    }

    chatCommandsSettings?.globalCooldownPerUser?.let { globalCooldownPerUser ->
      logger.info { "Adding global user cooldown for user $chatterUserId for command $chatCommandId" }

      chatCommandGlobalUserCooldownRepository.upsert(
        ChatCommandGlobalUserCooldownModel(
          userId = chatterUserId,
          channelId = channelId,
          until = now.plusSeconds(globalCooldownPerUser.toLong())
        )
      )
    }

    // Only the command id is passed in, so the command's own durations are loaded from the
    // repository here.
    disruptedChatCommandRepository.getCooldownDetails(chatCommandId)?.let { cooldownDetails ->
      cooldownDetails.userCooldown?.let {
        logger.info { "Adding user cooldown for user $chatterUserId for command $chatCommandId" }

        chatCommandUserCooldownRepository.upsert(
          ChatCommandUserCooldownModel(
            commandId = chatCommandId,
            channelId = channelId,
            userId = chatterUserId,
            until = now.plusSeconds(it.toLong())
          )
        )
      }

      cooldownDetails.cooldown?.let {
        logger.info { "Adding command cooldown for user for command $chatCommandId" }
        // The Int id is widened to Long for this repository call.
        disruptedChatCommandRepository.setCooldownUntil(chatCommandId.toLong(), now.plusSeconds(it.toLong()))
      }
    }
  }

  /**
   * Delegates straight to the repository, and a null result means the channel has no enabled
   * command matching that text.
   */
  override fun getEnabledCommand(channelId: String, command: String): DisruptedChatCommandModel? =
    disruptedChatCommandRepository.getEnabledCommand(channelId, command)
}
