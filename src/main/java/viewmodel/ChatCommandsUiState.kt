/*
 * Holds one immutable snapshot of chat command state, defaulting to no commands, no error and
 * non-affiliate status.
 */
package viewmodel

import data.DisruptorItem

data class ChatCommandsUiState(
    val commands: List<ChatCommandDetails> = emptyList(),
    val dialogState: ChatCommandDialogState = ChatCommandDialogState(),
    val errorMessage: String? = null,
    val allowedDisruptors: List<DisruptorItem> = emptyList(),
    val isAffiliateOrPartner: Boolean = false
)
