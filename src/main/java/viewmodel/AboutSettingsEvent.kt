/*
 * Settings events; Logout carries the callback to invoke on logout.
 */
package viewmodel

sealed interface AboutSettingsEvent {
    data class Logout(val onLogout: () -> Unit) : AboutSettingsEvent
}
