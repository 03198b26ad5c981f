/*
 * Defines the closed set of events for chat commands; because the interface is sealed, a when over
 * ChatCommandsEvent can cover every case without an else branch.
 */
package viewmodel

sealed interface ChatCommandsEvent {
    data object LoadCommands : ChatCommandsEvent
    data class ToggleCommand(val id: Int, val enabled: Boolean) : ChatCommandsEvent
    data class DeleteCommand(val id: String) : ChatCommandsEvent
    data class ShowEditDialog(val command: ChatCommandDetails) : ChatCommandsEvent
    data object ShowCreateDialog : ChatCommandsEvent
    data object DismissDialog : ChatCommandsEvent
    data class SaveCommand(val details: ChatCommandDetails) : ChatCommandsEvent
    /**
     * Every field defaults to null, so one event can carry just the fields being changed and leave
     * the rest null.
     */
    data class UpdateCommandDetails(
        val name: String? = null,
        val disruptorType: String? = null,
        val duration: String? = null,
        val cooldown: String? = null,
        val userCooldown: String? = null,
        val followersRestricted: Boolean? = null,
        val subscribersRestricted: Boolean? = null
    ) : ChatCommandsEvent
    data class ToggleLimits(val enabled: Boolean) : ChatCommandsEvent
    data object DismissError : ChatCommandsEvent
}
