/*
 * Renders the custom rewards screen from the view model's UI state flow. It requests a load once,
 * then shows a loading indicator, an error view, or the reward list with a create/edit dialog and
 * a create button. Every user action goes back to the view model as a CustomRewardEvent through
 * onEvent, and the composables keep no state beyond the collected UI state. The table is built
 * from RewardDetails rows, where a switch change becomes a toggle event and a row click becomes an
 * edit event.
 */
package ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import ui.components.EmptyState
import ui.components.ErrorState
import ui.components.LoadingIndicator
import ui.components.RewardDialog
import ui.components.floatingActionButton
import ui.components.table
import ui.components.tableBody
import ui.components.tableHeader
import ui.components.tableRow
import viewmodel.CustomRewardEvent
import viewmodel.CustomRewardUiState
import viewmodel.CustomRewardsViewModel
import viewmodel.RewardDetails

@Composable
fun RewardsScreen(viewModel: CustomRewardsViewModel) {
    val uiState by viewModel.uiState.collectAsState()

    // Keying on Unit sends LoadRewards once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.onEvent(CustomRewardEvent.LoadRewards)
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // Branch order matters: loading is checked first, so an error that is set while isLoading
        // is true stays hidden until loading ends.
        when {
            uiState.isLoading -> LoadingIndicator()
            // The delegated uiState cannot be smart-cast, so the null check above does not narrow
            // error and the non-null assertion is needed.
            uiState.error != null -> ErrorState(
                error = uiState.error!!,
                onRetry = if (uiState.isAffiliateOrPartner) ({
                    viewModel.onEvent(CustomRewardEvent.DismissError)
                    viewModel.onEvent(CustomRewardEvent.LoadRewards)
                }) else null,
                // Extra content shown only to channels that are neither affiliate nor partner
                onRequestAffiliatePartner = if (uiState.isAffiliateOrPartner == false) {{ Text("Custom rewards are only available for Affiliate or Partner channels") }} else null
            )
            else -> {
                // With an empty list only EmptyState is shown, but the dialog and create button
                // below still render, so the first reward can still be created.
                if (uiState.rewards.isNotEmpty()) {
                    Content(
                        uiState = uiState,
                        onEvent = viewModel::onEvent
                    )
                } else {
                    EmptyState()
                }

                // Drawn in the same Box after the list, so it sits above the content; whether it
                // shows depends on dialogState.
                RewardDialog(
                    dialogState = uiState.dialogState,
                    availableDisruptors = uiState.allowedDisruptors,
                    onEvent = viewModel::onEvent,
                )

                floatingActionButton(
                    "Create new channel reward",
                    onClick = { viewModel.onEvent(CustomRewardEvent.ShowCreateDialog) },
                )
            }
        }
    }
}

@Composable
private fun Content(
    uiState: CustomRewardUiState,
    onEvent: (CustomRewardEvent) -> Unit
) {
    Column {

        RewardsTable(
            rewards = uiState.rewards,
            onToggleReward = { id, enabled ->
                onEvent(CustomRewardEvent.ToggleReward(id, enabled))
            },
            onEditReward = { reward ->
                onEvent(CustomRewardEvent.ShowEditDialog(reward))
            },
        )
    }
}

@Composable
private fun RewardsTable(
    rewards: List<RewardDetails>,
    onToggleReward: (String, Boolean) -> Unit,
    onEditReward: (RewardDetails) -> Unit,
) {
    table {
        // Every header weight is 1f to match the weight(1f) on each row cell, keeping the four
        // columns aligned; mapOf keeps this insertion order.
        tableHeader(
            mapOf(
                "Name" to 1f,
                "Disruptor" to 1f,
                "Duration (seconds)" to 1f,
                "Enabled" to 1f
            )
        )
        tableBody {

            rewards.forEach { reward ->
                RewardRow(
                    reward = reward,
                    onToggle = onToggleReward,
                    onClick = { onEditReward(reward) }
                )
            }
        }
    }
}

@Composable
private fun RewardRow(
    reward: RewardDetails,
    onToggle: (String, Boolean) -> Unit,
    onClick: () -> Unit
) {
    // A click anywhere on the row opens the edit dialog for that reward.
    tableRow(onClick = onClick) {
        Text(
            text = reward.name,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center
        )
        Text(
            text = reward.disruptorType,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center
        )
        Text(
            text = reward.duration,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center
        )
        Box(
            modifier = Modifier.weight(1f)
        ) {
            // The switch shows reward.enabled and only reports the new value with the reward id,
            // so it changes position once the updated state comes back.
            Switch(
                checked = reward.enabled,
                onCheckedChange = { onToggle(reward.id, it) },
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}
