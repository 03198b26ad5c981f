/*
 * Declares a disruptor activation's mutable fields, marked stable for Compose; only
 * triggeredAtState may hold null.
 */
package ui.screens.states

import androidx.compose.runtime.Stable

@Stable
interface DisruptorActivationState {
    var usernameState: String
    var disruptorTypeState: String
    var triggerTypeState: String
    var statusState: String
    var requestedAtState: String
    var triggeredAtState: String?
}
