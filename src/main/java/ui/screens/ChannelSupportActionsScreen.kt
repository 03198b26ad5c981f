/*
 * Shows the follow, sub and cheer triggers held by ChannelSupportActionsViewModel as a table, and
 * hosts a create/edit dialog for them. The screen keeps no state of its own: it redraws from the
 * view model's uiState flow, and every click, toggle or field edit goes back as a
 * ChannelSupportActionsEvent through viewModel.onEvent. Triggers are requested once when the
 * screen first appears. The dialog appears whenever dialogState.mode is not NONE. Cost fields
 * appear only when the trigger type equals the CHEER label.
 */
package ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import data.ChannelSupportActionItem
import data.DisruptorItem
import model.ChannelSupportAction
import ui.common.DialogMode
import ui.components.AdvancedDialogBox
import ui.components.dropdownSelector
import ui.components.floatingActionButton
import ui.components.intInputField
import ui.components.table
import ui.components.tableBody
import ui.components.tableHeader
import ui.components.tableRow
import ui.theme.errorLight
import ui.theme.secondaryContainerLight
import unnamed.FieldsConstraints
import viewmodel.ChannelSupportActionsEvent
import viewmodel.ChannelSupportActionsViewModel
import viewmodel.DialogState
import viewmodel.DisruptTriggerDetailsState

/**
 * Entry composable. It reads all display data from viewModel.uiState and sends each user action
 * back through the view model, so any change to what is shown must happen in the view model.
 */
@Composable
fun ChannelSupportActionsScreen(viewModel: ChannelSupportActionsViewModel) {
    // UI
    val uiState by viewModel.uiState.collectAsState()

    // Trigger acquisition
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once when the screen enters composition, not on every
        // recomposition, so the load event is not sent again each time uiState changes.
        viewModel.onEvent(ChannelSupportActionsEvent.LoadTriggers)
    }

    // The Box lets the floating action button be drawn on top of the column that holds the table
    // or empty message.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty list shows only the placeholder text. TriggerDialog is still composed below
            // it, so the create button works before any trigger exists.
            if (uiState.triggers.isEmpty()) {
                EmptyState()
            } else {
                Content(
                    triggers = uiState.triggers,
                    onToggleTrigger = { id, isEnabled ->
                        viewModel.onEvent(ChannelSupportActionsEvent.ToggleTrigger(id, isEnabled))
                    },
                    onEditTrigger = { trigger ->
                        viewModel.onEvent(ChannelSupportActionsEvent.ShowEditDialog(trigger))
                    }
                )
            }

            // Trigger creation/edition dialog
            TriggerDialog(
                dialogState = uiState.dialogState,
                allowedChannelSupportActions = uiState.channelSupportActions,
                allowedDisruptors = uiState.disruptors,
                onEvent = viewModel::onEvent
            )
        }

        // The button only asks the view model to open the dialog in create mode; the dialog then
        // appears through uiState.dialogState.
        floatingActionButton("Create a new follow, sub or cheer trigger") {
            viewModel.onEvent(ChannelSupportActionsEvent.ShowCreateDialog)
        }
    }
}

// UI Components

@Composable
private fun EmptyState() {
    // Fills the whole screen so the single message sits in its centre.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Follows, subs and cheers triggers will be shown here.")
    }
}

/**
 * Header weights are 1, 1, 1, 2 and 1, a total of 6, so "Other settings" takes 2/6, a third of the
 * row width. DisruptedTriggerRow uses the same weights in the same order, and changing one without
 * the other misaligns the columns.
 */
@Composable
private fun Content(
    triggers: List<DisruptTriggerDetailsState>,
    onToggleTrigger: (Int, Boolean)->Unit,
    onEditTrigger: (DisruptTriggerDetailsState)->Unit
) {
    table {
        tableHeader(mapOf(
            "Trigger" to 1.0f,
            "Disruptor" to 1.0f,
            "Duration (seconds)" to 1.0f,
            "Other settings" to 2.0f,
            "Enabled" to 1.0f
        ))
        tableBody {
            // Each row's switch callback sends the trigger id converted with toInt() together with
            // the trigger's stored enabled flag; it does not use the Boolean the Switch passes in.
            // A row click opens the edit dialog for that trigger.
            triggers.forEach { trigger ->
                DisruptedTriggerRow(
                    disruptedTrigger = trigger,
                    onCheckedChange = {
                        onToggleTrigger(trigger.id.toInt(), trigger.enabled)
                    },
                    onRowClicked = {
                        onEditTrigger(trigger)
                    }
                )
            }
        }
    }
}

/**
 * Draws one table row whose cells follow the header order: trigger, disruptor, duration, other
 * settings and the enabled switch.
 */
@Composable
private fun DisruptedTriggerRow(
    disruptedTrigger: DisruptTriggerDetailsState,
    onCheckedChange: (Boolean) -> Unit,
    onRowClicked: () -> Unit
) {
    tableRow(onClick = onRowClicked) {
        Text(
            disruptedTrigger.triggerType,
            modifier = Modifier.weight(1.0f),
            textAlign = TextAlign.Center
        )

        Text(
            disruptedTrigger.disruptorType,
            modifier = Modifier.weight(1.0f),
            textAlign = TextAlign.Center
        )

        Text(
            disruptedTrigger.duration,
            modifier = Modifier.weight(1.0f),
            textAlign = TextAlign.Center
        )

        // Only cheer triggers fill the "Other settings" cell; the match is against the display
        // label, not an enum value.
        if (disruptedTrigger.triggerType == ChannelSupportAction.CHEER.label) {
            // A non-empty cost means a fixed cost. For example, cost "100" shows "Bits Cost :
            // 100", while an empty cost with min "10" and max "50" shows the two range lines
            // instead.
            if (disruptedTrigger.cost.isNotEmpty()) {
                Text(
                    "Bits Cost : ${disruptedTrigger.cost}",
                    modifier = Modifier.weight(2.0f),
                    textAlign = TextAlign.Center
                )
            } else {
                Text(
                    "Min Bits Cost : ${disruptedTrigger.minCost}\nMax Bits Cost : ${disruptedTrigger.maxCost}",
                    modifier = Modifier.weight(2.0f),
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // The spacer keeps the weight-2 slot taken for non-cheer rows, so the switch stays
            // under the "Enabled" header.
            Spacer(Modifier.weight(2.0f))
        }

        Box(
            modifier = Modifier.weight(1.0f) // Fill the remaining space evenly
        ) {
            // The Switch is centred inside a weighted Box because centring needs a parent that
            // spans the column width. The test tag is what UI tests use to find it.
            Switch(
                checked = disruptedTrigger.enabled,
                onCheckedChange = onCheckedChange,
                modifier = Modifier
                    .align(Alignment.Center)
                    .then(Modifier.testTag("channelSupportActionSwitch"))
            )
        }
    }
}

// Trigger dialog
@Composable
private fun TriggerDialog(
    dialogState: DialogState,
    allowedChannelSupportActions: List<ChannelSupportActionItem>,
    allowedDisruptors: List<DisruptorItem>,
    onEvent: (ChannelSupportActionsEvent) -> Unit
) {
    // Nothing is composed while the mode is NONE, which is why showDialog can be passed as a
    // constant true: the dialog is hidden only when the view model changes the mode.
    if (dialogState.mode != DialogMode.NONE) {
        // Edit mode is true only for EDIT. Save is governed by dialogState.isValid and sends the
        // whole current details object. Delete identifies the trigger by its id and trigger type.
        AdvancedDialogBox(
            showDialog = true,
            editMode = dialogState.mode == DialogMode.EDIT,
            validateCondition = dialogState.isValid,
            onValidateRequest = { onEvent(ChannelSupportActionsEvent.SaveTrigger(dialogState.details)) },
            onDismissRequest = { onEvent(ChannelSupportActionsEvent.DismissDialog) },
            onDeleteRequest = {
                onEvent(
                    ChannelSupportActionsEvent.DeleteTrigger(
                        dialogState.details.id,
                        dialogState.details.triggerType
                    )
                )
            }
        ) {
            DialogContent(
                dialogState = dialogState,
                allowedChannelSupportActions = allowedChannelSupportActions,
                allowedDisruptors = allowedDisruptors,
                onEvent = onEvent
            )
        }
    }
}

/**
 * Every field here is controlled: it shows the value from dialogState.details, and each edit sends
 * UpdateTriggerDetails naming only the one changed field. The displayed value therefore updates
 * only after the view model produces a new state.
 */
@Composable
private fun DialogContent(
    dialogState: DialogState,
    allowedChannelSupportActions: List<ChannelSupportActionItem>,
    allowedDisruptors: List<DisruptorItem>,
    onEvent: (ChannelSupportActionsEvent) -> Unit
) {
    // The title switches between edit and new wording based on the same mode that sets editMode on
    // the dialog box.
    Text(
        text = if (dialogState.mode == DialogMode.EDIT) {
            "Edit Follow, Sub or Cheer trigger"
        } else {
            "New Follow, Sub or Cheer trigger"
        },
        modifier = Modifier.then(Modifier.testTag("foo"))
    )

    // Choosing CHEER here makes the cost section below appear on the next recomposition, because
    // that section checks details.triggerType.
    dropdownSelector(
        label = "Trigger Type :",
        options = allowedChannelSupportActions.map{it.toAdvancedDropdownMenuItem()},
        initialSelection = dialogState.details.triggerType,
        onOptionSelected = { newValue ->
            onEvent(ChannelSupportActionsEvent.UpdateTriggerDetails(triggerType = newValue))
        }
    )

    dropdownSelector(
        label = "Disruptor :",
        options = allowedDisruptors.map { it.toAdvancedDropdownMenuItem() },
        initialSelection = dialogState.details.disruptorType,
        onOptionSelected = { newValue ->
            onEvent(ChannelSupportActionsEvent.UpdateTriggerDetails(disruptorType = newValue))
        }
    )

    // Input is capped by FieldsConstraints.MAX_DISRUPTOR_DURATION_SECONDS, and the field passes it
    // as max.
    intInputField(
        value = dialogState.details.duration,
        onValueChange = { newValue ->
            onEvent(ChannelSupportActionsEvent.UpdateTriggerDetails(duration = newValue))
        },
        label = "Duration (from 1 to 99 seconds)",
        max = FieldsConstraints.MAX_DISRUPTOR_DURATION_SECONDS,
        modifier = Modifier.then(Modifier.testTag("channelSupportDurationTextField"))
    )

    // The cost controls exist only for cheer triggers, matching what the table row shows for them.
    if (dialogState.details.triggerType == ChannelSupportAction.CHEER.label) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Text("Cost : ")

                // The two radio buttons stay mutually exclusive because both read the single
                // isRangeCost flag: one selects when it is false, the other when it is true.
                RadioButton(
                    selected = !dialogState.details.isRangeCost,
                    onClick = {
                        onEvent(ChannelSupportActionsEvent.UpdateTriggerDetails(isRangeCost = false))
                    },
                    modifier = Modifier.testTag("channelSupportFixedCostRadioButton"),
                    colors = RadioButtonDefaults.colors(
                        selectedColor = secondaryContainerLight
                    )
                )

                Text("Fixed")

                RadioButton(
                    selected = dialogState.details.isRangeCost,
                    onClick = {
                        onEvent(ChannelSupportActionsEvent.UpdateTriggerDetails(isRangeCost = true))
                    },
                    modifier = Modifier.testTag("channelSupportRangeCostRadioButton"),
                    colors = RadioButtonDefaults.colors(
                        selectedColor = secondaryContainerLight
                    )
                )

                Text("Range")
            }

            // Range mode shows min and max fields, and fixed mode shows a single cost field. The
            // view model receives the flag separately from these values.
            if (dialogState.details.isRangeCost) {
                Row(
                    modifier = Modifier.padding(start = 35.dp, end = 35.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The min and max fields each carry weight 0.5, so they split the padded row
                    // equally. Both use the same MAX_BITS_COST cap.
                    intInputField(
                        value = dialogState.details.minCost,
                        onValueChange = { newValue ->
                            onEvent(ChannelSupportActionsEvent.UpdateTriggerDetails(minCost = newValue))
                        },
                        label = "Min bits",
                        max = FieldsConstraints.MAX_BITS_COST,
                        modifier = Modifier
                            .weight(0.5f)
                            .then(Modifier.testTag("cheerMinCostTextField"))

                    )

                    intInputField(
                        value = dialogState.details.maxCost,
                        onValueChange = { newValue ->
                            onEvent(ChannelSupportActionsEvent.UpdateTriggerDetails(maxCost = newValue))
                        },
                        label = "Max bits",
                        max = FieldsConstraints.MAX_BITS_COST,
                        modifier = Modifier
                            .weight(0.5f)
                            .then(Modifier.testTag("cheerMaxCostTextField"))
                    )
                }
            } else {
                // The single fixed-cost field writes to details.cost, the same value the table row
                // checks for non-emptiness to choose the fixed display.
                intInputField(
                    value = dialogState.details.cost,
                    onValueChange = { newValue ->
                        onEvent(ChannelSupportActionsEvent.UpdateTriggerDetails(cost = newValue))
                    },
                    label = "Bits Cost",
                    max = FieldsConstraints.MAX_BITS_COST,
                    modifier = Modifier.then(Modifier.testTag("cheerCostTextField"))
                )
            }
        }
    }

    // The error text is drawn only when the view model has set errorMessage; a null value adds
    // nothing to the dialog.
    dialogState.details.errorMessage?.let { error ->
        Text(
            error,
            color = errorLight,
            textAlign = TextAlign.Center
        )
    }
}
