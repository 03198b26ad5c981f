/*
 * Holds the constant captions for the five top app bar menu buttons.
 */
package unnamed

object TopAppBarMenuButtons {

    const val HISTORY_BTN = "History"
    const val REWARDS_BTN = "Rewards"
    const val FOLLOW_SUB_CHEER_BTN = "Follows, Subs and Cheers"
    const val CHAT_COMMANDS_BTN = "Chat Commands"
    const val SETTINGS_BTN = "Settings"
}
