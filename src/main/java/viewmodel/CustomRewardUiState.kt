package viewmodel

import androidx.compose.runtime.internal.StabilityInferred

import data.DisruptorItem

/**
 * Immutable snapshot of the custom rewards screen; every default describes the empty, idle state
 * before loading.
 */
@StabilityInferred(parameters = 0)
data class CustomRewardUiState(
    val rewards: List<RewardDetails> = emptyList(),
    val dialogState: RewardDialogState = RewardDialogState(),
    val error: String? = null,
    val isLoading: Boolean = false,
    val allowedDisruptors: List<DisruptorItem> = emptyList(),
    val isAffiliateOrPartner: Boolean = false
)
