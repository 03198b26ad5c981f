/*
 * Holds one disruptor activation's display values for the screen state, taken from the
 * constructor. Writes to status and triggered-at go to the given callbacks and are not stored, so
 * reads keep returning the constructed values.
 */
package ui.screens.states

data class DisruptorActivationStateImpl(
    private val username: String,
    private val disruptorType: String,
    private val triggerType: String,
    private val status: String,
    private val requestedAt: String,
    private val triggeredAt: String?,
    private val onStatusChange: (String) -> Unit,
    private val onTriggeredAtChange: (String?) -> Unit,
) : DisruptorActivationState {
    override var usernameState: String = username
    override var disruptorTypeState: String = disruptorType
    override var triggerTypeState: String = triggerType
    // Setting only reports the new value; the held value stays as constructed.
    override var statusState: String = status
        set(value) {
            onStatusChange(value)
        }
    override var requestedAtState: String = requestedAt
    /**
     * As with statusState, a write, null included, goes only to onTriggeredAtChange and the read
     * value is unchanged.
     */
    override var triggeredAtState: String? = triggeredAt
        set(value) {
            onTriggeredAtChange(value)
        }
}
