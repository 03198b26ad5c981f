package ui

/**
 * Texts of the screens that App draws itself.
 */
object AppStrings {
    const val CONNECT_ERROR_SCREEN = "Could not reach Twitch. Check your connection and restart the app."
}
