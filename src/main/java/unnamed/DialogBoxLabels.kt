/*
 * Title strings for the create and edit dialogs of channel rewards, chat commands and follow, sub
 * or cheer triggers.
 */
package unnamed

object DialogBoxLabels {
    const val NEW_REWARD = "New Channel Reward"
    const val EDIT_REWARD = "Edit Channel Reward"
    const val NEW_CHAT_COMMAND = "New Chat Command"
    const val EDIT_CHAT_COMMAND = "Edit Chat Command"
    const val NEW_FSC_TRIGGER = "New Follow, Sub or Cheer trigger"
    const val EDIT_FSC_TRIGGER = "Edit Follow, Sub or Cheer trigger"
}
