/*
 * Implements DisruptChannelRewardState over the constructor values. Every property reads back the
 * value it was built with. Assigning any property except idState passes the new value to its
 * matching callback instead of storing it. The three limit fields are nullable, and null is passed
 * through to their callbacks unchanged.
 */
package ui.screens.states

/**
 * Because this is a data class, equality, hashing and copy cover the callbacks as well as the
 * values. An omitted callback defaults to a no-op, so assigning that property then has no visible
 * effect.
 */
data class DisruptChannelRewardStateImpl(
    private val id: String,
    private val name: String,
    private val disruptorType: String,
    private val cost: String,
    private val duration: String,
    private val enabled: Boolean,
    private val redemptionCooldownTime: String?,
    private val maxRedemptionPerStream: String?,
    private val maxRedemptionsPerUserPerStream: String?,
    private val hasLimits: Boolean,
    private val onNameChange: (String) -> Unit = {},
    private val onDisruptorChange: (String) -> Unit = {},
    private val onDurationChange: (String) -> Unit = {},
    private val onCostChange: (String) -> Unit = {},
    private val onEnabledChange: (Boolean) -> Unit = {},
    private val onHasLimitsChange: (Boolean) -> Unit = {},
    private val onMaxRedemptionPerStreamChange: (String?) -> Unit = {},
    private val onMaxRedemptionPerUserPerStreamChange: (String?) -> Unit = {},
    private val onRedemptionCooldownTimeChange: (String?) -> Unit = {}
): DisruptChannelRewardState {

    // This property has no custom setter, so assigning idState does replace the held value, and no
    // callback is called.
    override var idState = id

    // The setters below only forward to the callbacks; the held values keep their constructed state.
    override var nameState = name
        set(value) {
            onNameChange(value)
        }
    override var disruptorTypeState = disruptorType
        set(value) {
            onDisruptorChange(value)
        }
    override var costState = cost
        set(value) {
            onCostChange(value)
        }
    override var durationState = duration
        set(value) {
            onDurationChange(value)
        }
    override var enabledState = enabled
        set(value) {
            onEnabledChange(value)
        }
    override var hasLimitsState = hasLimits
        set(value) {
            onHasLimitsChange(value)
        }
    override var maxRedemptionPerStreamState = maxRedemptionPerStream
        set(value) {
            onMaxRedemptionPerStreamChange(value)
        }
    override var maxRedemptionsPerUserPerStreamState = maxRedemptionsPerUserPerStream
        set(value) {
            onMaxRedemptionPerUserPerStreamChange(value)
        }
    override var redemptionCooldownTimeState = redemptionCooldownTime
        set(value) {
            onRedemptionCooldownTimeChange(value)
        }
}
