/*
 * Renders the form for creating or editing a channel reward inside a dialog box. Every value is
 * read from a RewardDialogState, and every change is sent back as a CustomRewardEvent.
 * RewardDialog decides whether the box is composed and wires its save, dismiss and delete actions
 * to events. RewardDialogContent lays out the fields, and LimitsSection adds the three limit
 * inputs when the limits switch is on. Nothing here holds state of its own, so each field shows
 * only what the state holds after the onEvent handler has processed the update.
 */
package ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import data.DisruptorItem
import ui.common.DialogMode
import unnamed.FieldsConstraints
import viewmodel.CustomRewardEvent
import viewmodel.RewardDialogState

/**
 * Stateless form body where each input sends an UpdateRewardDetails naming only the field it
 * edits; the title reads "Edit" for EDIT mode and "New" for every other mode.
 */
@Composable
fun RewardDialogContent(
    dialogState: RewardDialogState,
    allowedDisruptors: List<DisruptorItem>,
    onEvent: (CustomRewardEvent) -> Unit
) {
    // Dialog Title - Changes based on mode
    Text(
        if (dialogState.mode == DialogMode.EDIT) "Edit Channel Reward" else "New Channel Reward"
    )

    // The text shown is always dialogState.details.name, so a keystroke appears only once the
    // event handler has written it back into the state.
    OutlinedTextField(
        value = dialogState.details.name,
        onValueChange = { onEvent(CustomRewardEvent.UpdateRewardDetails(name = it)) },
        modifier = Modifier.fillMaxWidth(0.8f).testTag("rewardCreationNameTextField"),
        label = { Text("Reward name") },
        keyboardActions = KeyboardActions(),
        singleLine = true
    )


    // Each allowed disruptor is mapped into a dropdown item, the current disruptorType is passed
    // as the starting selection, and a pick is reported as an UpdateRewardDetails with only
    // disruptorType set.
    dropdownSelector(
        label = "Disruptor :",
        options = allowedDisruptors.map { it.toAdvancedDropdownMenuItem() },
        initialSelection = dialogState.details.disruptorType,
        onOptionSelected = { selectedDisruptor ->
            onEvent(CustomRewardEvent.UpdateRewardDetails(disruptorType = selectedDisruptor))
        }
    )

    // Duration is capped at 99 through max, matching the label's range; the lower bound of 1 in
    // the label is min's default.
    intInputField(
        value = dialogState.details.duration,
        onValueChange = { onEvent(CustomRewardEvent.UpdateRewardDetails(duration = it)) },
        label = "Duration (from 1 to 99 seconds)",
        max = FieldsConstraints.MAX_DISRUPTOR_DURATION_SECONDS,
        modifier = Modifier.testTag("rewardCreationDurationTextField")
    )

    // Cost gives no min, so it falls back to the same default lower bound as duration, while its
    // upper bound is the channel points cap.
    intInputField(
        value = dialogState.details.cost,
        onValueChange = { onEvent(CustomRewardEvent.UpdateRewardDetails(cost = it)) },
        label = "Channel points cost",
        max = FieldsConstraints.MAX_CHANNEL_POINTS_COST,
        modifier = Modifier.testTag("rewardCreationCostTextField")
    )

    // Cooldowns and Limits Toggle
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Cooldowns and limits")
        // The switch reflects hasLimits and sends ToggleLimits with the new checked value; the
        // limit fields below appear only after the state's hasLimits changes and the content
        // recomposes.
        Switch(
            checked = dialogState.details.hasLimits,
            onCheckedChange = { onEvent(CustomRewardEvent.ToggleLimits(it)) }
        )
    }

    // Limits section is shown only when limits are enabled
    if (dialogState.details.hasLimits) {
        // Inside, a null limit value is shown as an empty field through ?: "", and only the
        // cooldown field sets its own min; turning limits off removes these fields, but this code
        // sends no event that clears their values.
        LimitsSection(dialogState, onEvent)
    }
}

// reward limit creation
@Composable
private fun LimitsSection(dialogState: RewardDialogState, onEvent: (CustomRewardEvent) -> Unit) {
    // The three limit fields pass mandatory = { false }, so none of them is ever marked as an error.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Cooldown Time
        intInputField(
            value = dialogState.details.redemptionCooldownTime ?: "",
            onValueChange = { onEvent(CustomRewardEvent.UpdateRewardDetails(redemptionCooldownTime = it)) },
            label = "Time between redemptions in minutes",
            min = FieldsConstraints.MIN_TIME_BETWEEN_REDEMPTIONS,
            max = FieldsConstraints.MAX_TIME_BETWEEN_REDEMPTIONS,
            modifier = Modifier.testTag("rewardCreationRedemptionCooldownTextField"),
            mandatory = { false }
        )

        // Max Redemptions Per Stream
        intInputField(
            value = dialogState.details.maxRedemptionPerStream ?: "",
            onValueChange = { onEvent(CustomRewardEvent.UpdateRewardDetails(maxRedemptionPerStream = it)) },
            label = "Max redemptions per stream",
            max = FieldsConstraints.MAX_REDEMPTION_PER_STREAM,
            modifier = Modifier.testTag("rewardCreationMaxRedemptionPerStreamTextField"),
            mandatory = { false }
        )

        // Max Redemptions Per User Per Stream
        intInputField(
            value = dialogState.details.maxRedemptionsPerUserPerStream ?: "",
            onValueChange = { onEvent(CustomRewardEvent.UpdateRewardDetails(maxRedemptionsPerUserPerStream = it)) },
            label = "Max redemptions per user per stream",
            max = FieldsConstraints.MAX_REDEMPTION_PER_USER_PER_STREAM,
            modifier = Modifier.testTag("rewardCreationMaxRedemptionPerUserPerStreamTextField"),
            mandatory = { false }
        )
    }
}

/**
 * The reward creation and edition dialog, composed only while a mode is set.
 */
@Composable
fun RewardDialog(
    dialogState: RewardDialogState,
    availableDisruptors: List<DisruptorItem>,
    onEvent: (CustomRewardEvent) -> Unit
) {
    // With mode NONE the box is not composed at all, which is why showDialog can be passed as a
    // constant true below.
    if (dialogState.mode != DialogMode.NONE) {
        // Save is enabled only while isSaveEnabled holds; it sends the details object read at this
        // composition, delete sends only that object's id, and editMode is true only for EDIT
        // mode.
        AdvancedDialogBox(
            showDialog = true,
            editMode = dialogState.mode == DialogMode.EDIT,
            validateCondition = dialogState.isSaveEnabled,
            onValidateRequest = { onEvent(CustomRewardEvent.SaveReward(dialogState.details)) },
            onDismissRequest = { onEvent(CustomRewardEvent.DismissDialog) },
            onDeleteRequest = { onEvent(CustomRewardEvent.DeleteReward(dialogState.details.id)) },
        ) {
            // The same onEvent is passed down, so field edits and the box's button actions all go
            // through one handler.
            RewardDialogContent(dialogState, availableDisruptors, onEvent)
        }
    }
}
