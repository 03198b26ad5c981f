/*
 * Defines navigation events; ChangeScreen carries the target SettingScreen.
 */
package viewmodel

sealed interface NavigationEvent {
    data class ChangeScreen(val screen: SettingScreen) : NavigationEvent
}
