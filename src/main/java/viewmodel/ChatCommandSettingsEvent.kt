/*
 * Chat command settings events: two cooldown edits carrying the raw typed seconds, and a save
 * request.
 */
package viewmodel

sealed interface ChatCommandSettingsEvent {
    data class UpdateGlobalCooldown(val seconds: String) : ChatCommandSettingsEvent

    data class UpdateUserCooldown(val seconds: String) : ChatCommandSettingsEvent

    data object SaveSettings : ChatCommandSettingsEvent
}
