/*
 * Names the three settings pages that can be selected.
 */
package viewmodel

enum class SettingScreen {
    CHAT_COMMANDS,
    ABOUT,
    SOUND
}
