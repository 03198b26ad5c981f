/*
 * Declares the channel-point reward operations and reports failures as Either values instead of
 * throwing.
 */
package service

import arrow.core.Either

import com.github.twitch4j.helix.domain.CustomReward

interface CustomRewardsService {
  fun isUserEligibleForCustomRewards(userId: String): Either<Throwable, Boolean>

  fun getChannelRewards(
    ids: List<String>? = null,
  ): Either<Throwable, List<CustomReward>>

  /**
   * Create and update narrow their error to ChannelRewardError, and their success value may be
   * null.
   */
  fun createChannelCustomReward(
    twitchChannelRewardToCreate: TwitchChannelRewardToCreate,
  ): Either<ChannelRewardError, CustomReward?>

  fun updateChannelCustomReward(
    twitchChannelRewardToUpdate: TwitchChannelRewardToUpdate,
  ): Either<ChannelRewardError, CustomReward?>

  /**
   * Toggle and delete return nothing, so their outcome is not visible to callers through the
   * signature.
   */
  fun toggleChannelCustomReward(
    id: String,
    enabled: Boolean,
  )

  fun deleteChannelCustomReward(
    id: String,
  )
}
