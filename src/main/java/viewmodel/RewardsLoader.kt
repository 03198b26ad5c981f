/*
 * Builds the reward rows for the view model by joining the rewards tracked in the repository for
 * its userId with live data from the Twitch custom rewards service. Everything is read through the
 * owning CustomRewardsViewModel, so its repository, service and userId must be set before invoke
 * runs. Rewards the service returns without a tracked entry are dropped. A not-found failure gives
 * an empty list, and any other failure is thrown.
 */
package viewmodel

import arrow.core.Either

import com.github.twitch4j.common.exception.NotFoundException

internal class RewardsLoader(private val viewModel: CustomRewardsViewModel) {
    suspend operator fun invoke(): List<RewardDetails> {
        // An empty tracked list returns early, without calling the service.
        val trackedRewards = viewModel.disruptedChannelRewardRepository.getAll(viewModel.userId)
            .takeIf { it.isNotEmpty() }
            ?: return emptyList()

        // Keying by id lets each returned reward find its tracked type and duration in one lookup;
        // a duplicate id keeps the last entry.
        val trackedById = trackedRewards.associateBy { it.id }
        val twitchRewardsEither = viewModel.twitchCustomRewardsService.getChannelRewards(trackedById.keys.toList())

        return when (twitchRewardsEither) {
            is Either.Right -> twitchRewardsEither.value.mapNotNull { twitchReward ->
                val trackedReward = trackedById[twitchReward.id] ?: return@mapNotNull null
                // Limit values of 0 become null, and cooldown minutes use integer division, so 90
                // seconds shows as 1 and 59 seconds as 0.
                RewardDetails(
                    twitchReward.id,
                    twitchReward.title,
                    trackedReward.type.label,
                    twitchReward.cost.toString(),
                    trackedReward.duration.toString(),
                    twitchReward.isEnabled,
                    // Cooldown is stored in seconds and shown in minutes
                    twitchReward.globalCooldownSetting?.globalCooldownSeconds
                        ?.takeIf { it != 0 }
                        ?.let { (it / 60).toString() },
                    twitchReward.maxPerStreamSetting?.maxPerStream?.takeIf { it != 0 }?.toString(),
                    twitchReward.maxPerUserPerStreamSetting?.maxPerUserPerStream?.takeIf { it != 0 }
                        ?.toString(),
                    hasLimits =
                        twitchReward.globalCooldownSetting?.isEnabled == true ||
                            twitchReward.maxPerStreamSetting != null ||
                            twitchReward.maxPerUserPerStreamSetting != null
                )
            }

            is Either.Left -> {
                // Rewards Twitch no longer has yield an empty list; any other error is thrown, so
                // the caller shows it.
                if (twitchRewardsEither.value.cause is NotFoundException) {
                    emptyList()
                } else {
                    throw twitchRewardsEither.value
                }
            }
        }
    }
}
