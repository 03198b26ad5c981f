/*
 * Holds the screen state as one immutable value.
 */
package viewmodel

import data.ChannelSupportActionItem
import data.DisruptorItem

/**
 * Every field has a default, so the no-argument constructor gives empty lists, no error and a
 * false flag.
 */
data class ChannelSupportActionsUiState(
    val triggers: List<DisruptTriggerDetailsState> = emptyList(),
    val dialogState: DialogState = DialogState(),
    val error: String? = null,
    val channelSupportActions: List<ChannelSupportActionItem> = emptyList(),
    val disruptors: List<DisruptorItem> = emptyList(),
    val isAffiliateOrPartner: Boolean = false
)
