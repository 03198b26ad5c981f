/*
 * Immutable state for the custom rewards screen; its defaults give an empty reward list, no error
 * and no loading in progress.
 */
package viewmodel

import data.DisruptorItem

data class CustomRewardUiState(
    val rewards: List<RewardDetails> = emptyList(),
    val dialogState: RewardDialogState = RewardDialogState(),
    val error: String? = null,
    val isLoading: Boolean = false,
    val allowedDisruptors: List<DisruptorItem> = emptyList(),
    val isAffiliateOrPartner: Boolean = false
)
