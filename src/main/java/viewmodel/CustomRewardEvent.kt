/*
 * Sealed set of events for custom rewards, so a `when` over them can be exhaustive; object events
 * carry no data, class events carry only an id, flag or details.
 */
package viewmodel

sealed interface CustomRewardEvent {
    data object LoadRewards : CustomRewardEvent
    /**
     * Carries the target enabled state rather than asking for a flip.
     */
    data class ToggleReward(val id: String, val enabled: Boolean) : CustomRewardEvent
    data class DeleteReward(val id: String) : CustomRewardEvent
    data class ShowEditDialog(val reward: RewardDetails) : CustomRewardEvent
    data object ShowCreateDialog : CustomRewardEvent
    data object DismissDialog : CustomRewardEvent
    data class SaveReward(val details: RewardDetails) : CustomRewardEvent
    /**
     * Every field defaults to null, so a caller can set just some of them, e.g.
     * UpdateRewardDetails(cost = "50"); duration, cost and the limit values travel as strings.
     */
    data class UpdateRewardDetails(
        val name: String? = null,
        val disruptorType: String? = null,
        val duration: String? = null,
        val cost: String? = null,
        val enabled: Boolean? = null,
        val hasLimits: Boolean? = null,
        val maxRedemptionPerStream: String? = null,
        val maxRedemptionsPerUserPerStream: String? = null,
        val redemptionCooldownTime: String? = null
    ) : CustomRewardEvent
    data class ToggleLimits(val enabled: Boolean) : CustomRewardEvent
    data object DismissError : CustomRewardEvent
}
