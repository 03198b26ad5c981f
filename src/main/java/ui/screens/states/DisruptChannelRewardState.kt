/*
 * Declares the read-write fields of a disrupt channel reward screen; the three redemption limit
 * fields are nullable strings, and implementations decide what a write does.
 */
package ui.screens.states

import androidx.compose.runtime.Stable

@Stable
interface DisruptChannelRewardState {
    var idState: String
    var nameState: String
    var disruptorTypeState: String
    var costState: String
    var durationState: String
    var enabledState: Boolean
    var redemptionCooldownTimeState: String?
    var maxRedemptionPerStreamState: String?
    var maxRedemptionsPerUserPerStreamState: String?
    var hasLimitsState: Boolean
}
