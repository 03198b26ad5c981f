/*
 * Holds one immutable snapshot of the settings screen: the chosen screen, cooldown text, sound
 * level, and loading and error flags.
 */
package viewmodel

/**
 * Cooldowns default to empty text and the sound level to 100f, and error stays null until one is
 * set.
 */
data class SettingsUiState(
    val activeScreen: SettingScreen = SettingScreen.CHAT_COMMANDS,
    val globalCooldown: String = "",
    val globalUserCooldown: String = "",
    val disruptorAnnouncementSoundLevel: Float = 100f,
    val isLoading: Boolean = false,
    val error: String? = null,
    val isAnimating: Boolean = true
)
