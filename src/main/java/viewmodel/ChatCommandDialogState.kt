/*
 * Chat command dialog state, defaulting to mode NONE with empty details and marked not valid.
 */
package viewmodel

import ui.common.DialogMode

data class ChatCommandDialogState(
    val mode: DialogMode = DialogMode.NONE,
    val details: ChatCommandDetails = ChatCommandDetails(),
    val isValid: Boolean = false
)
