/*
 * Declares the read-write fields of a chat command's details screen; the two cooldowns may be
 * null, and the implementing class decides what a write does.
 */
package ui.screens.states

import androidx.compose.runtime.Stable

@Stable
interface ChatCommandDetailsState {
    var idState: String
    var nameState: String
    var disruptorTypeState: String
    var durationState: String
    var cooldownState: String?
    var userCooldownState: String?
    var enabledState: Boolean
    var followersRestrictedState: Boolean
    var subscribersRestrictedState: Boolean
    var summaryState: String
    var hasLimitsState: Boolean
}
