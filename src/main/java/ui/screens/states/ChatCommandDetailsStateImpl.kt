/*
 * Implements the details state as a fixed snapshot whose editable properties pass each write to a
 * callback supplied by the caller. A changed value appears only once a new instance is built from
 * updated data. The idState, summaryState and hasLimitsState properties have no callback, so
 * writes to them are simply stored.
 */
package ui.screens.states

/**
 * Being a data class, equality uses only the constructor values, callbacks included, so two
 * instances holding different lambda objects compare unequal even when their data matches.
 */
data class ChatCommandDetailsStateImpl(
    private val id: String,
    private val name: String,
    private val disruptorType: String,
    private val duration: String,
    private val cooldown: String?,
    private val userCooldown: String?,
    private val enabled: Boolean,
    private val followersRestricted: Boolean,
    private val subscribersRestricted: Boolean,
    private val summary: String,
    private val hasLimits: Boolean,
    private val onCommandNameChange: (String) -> Unit = {},
    private val onDisruptorChange: (String) -> Unit = {},
    private val onDurationChange: (String) -> Unit = {},
    private val onCooldownChange: (String?) -> Unit = {},
    private val onUserCooldownChange: (String?) -> Unit = {},
    private val onEnableChange: (Boolean) -> Unit = {},
    private val onFollowersRestrictedChange: (Boolean) -> Unit = {},
    private val onSubscribersRestrictedChange: (Boolean) -> Unit = {}
) : ChatCommandDetailsState {
    override var idState: String = id

    // Edits are only reported through the callbacks; the held value stays as constructed.
    override var nameState: String = name
        set(value) {
            onCommandNameChange(value)
        }
    override var disruptorTypeState: String = disruptorType
        set(value) {
            onDisruptorChange(value)
        }
    override var durationState: String = duration
        set(value) {
            onDurationChange(value)
        }
    override var cooldownState: String? = cooldown
        set(value) {
            onCooldownChange(value)
        }
    override var userCooldownState: String? = userCooldown
        set(value) {
            onUserCooldownChange(value)
        }
    override var enabledState: Boolean = enabled
        set(value) {
            onEnableChange(value)
        }
    override var followersRestrictedState: Boolean = followersRestricted
        set(value) {
            onFollowersRestrictedChange(value)
        }
    override var subscribersRestrictedState: Boolean = subscribersRestricted
        set(value) {
            onSubscribersRestrictedChange(value)
        }
    override var summaryState: String = summary
    override var hasLimitsState: Boolean = hasLimits
}
