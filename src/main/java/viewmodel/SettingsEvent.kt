/*
 * Wraps each settings area's event type, plus navigation, so one handler can match all four cases
 * exhaustively with when.
 */
package viewmodel

sealed class SettingsEvent {
    data class ChatCommands(val event: ChatCommandSettingsEvent) : SettingsEvent()
    data class Sound(val event: SoundSettingsEvent) : SettingsEvent()
    data class About(val event: AboutSettingsEvent) : SettingsEvent()
    data class Navigation(val event: NavigationEvent) : SettingsEvent()
}
