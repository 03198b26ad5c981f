/*
 * Renders the chat command management screen: a table of existing commands, a message when there
 * are none, a floating button to start creation, and a dialog for creating or editing one command.
 * All data comes from the view model's uiState flow, and every user action goes back as a
 * ChatCommandsEvent, so these composables keep no state of their own and only redraw what the view
 * model emits. The dialog nests name, disruptor, duration, optional limits and restriction inputs,
 * and each edit sends an UpdateCommandDetails event carrying only the changed field. The
 * isAffiliateOrPartner flag from the same state decides whether the subscriber restriction can be
 * changed.
 */
package ui.screens

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import data.DisruptorItem

import ui.common.DialogMode
import ui.components.AdvancedDialogBox
import ui.components.dropdownSelector
import ui.components.floatingActionButton
import ui.components.intInputField
import ui.components.tableBody
import ui.components.tableHeader
import ui.components.tableRow
import ui.components.table
import ui.theme.errorLight
import ui.theme.secondaryContainerLight

import unnamed.FieldsConstraints

import viewmodel.ChatCommandDetails
import viewmodel.ChatCommandDialogState
import viewmodel.ChatCommandsEvent
import viewmodel.ChatCommandsViewModel

@Composable
fun ChatCommandsScreen(viewModel: ChatCommandsViewModel) {
    // collectAsState subscribes to the flow, and every new emission recomposes this screen and
    // passes fresh values down to the child composables.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on Unit, so commands load once when the screen enters composition, not on every
    // recomposition; leaving and returning to the screen loads them again.
    LaunchedEffect(Unit) {
        viewModel.onEvent(ChatCommandsEvent.LoadCommands)
    }

    // The Box lets the floating button overlap the column; it is declared after the Column, so it
    // is drawn on top.
    Box(modifier = Modifier.fillMaxSize()) {
        Column {
            // Only the list area switches on emptiness; the dialog below is composed either way,
            // so a first command can be created from the empty state.
            if (uiState.commands.isEmpty()) {
                EmptyState()
            } else {
                Content(
                    commands = uiState.commands,
                    onToggleCommand = { id, isEnabled ->
                        viewModel.onEvent(ChatCommandsEvent.ToggleCommand(id, isEnabled))
                    },
                    onEditCommand = { command ->
                        viewModel.onEvent(ChatCommandsEvent.ShowEditDialog(command))
                    }
                )
            }
            // The dialog decides for itself whether to show anything, based on dialogState.mode.
            CommandDialog(
                dialogState = uiState.dialogState,
                allowedDisruptors = uiState.allowedDisruptors,
                onEvent = viewModel::onEvent,
                isAffiliateOrPartner = uiState.isAffiliateOrPartner
            )
        }
        floatingActionButton("Create a new chat command") {
            viewModel.onEvent(ChatCommandsEvent.ShowCreateDialog)
        }
    }
}

@Composable
private fun EmptyState() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Chat commands will be shown here")
    }
}

@Composable
private fun Content(
    commands: List<ChatCommandDetails>,
    onToggleCommand: (Int, Boolean) -> Unit,
    onEditCommand: (ChatCommandDetails) -> Unit
) {
    // Header weights must match the cell weights in ChatCommandRow (1, 1, 1, 2, 1) or the columns
    // drift apart. mapOf keeps insertion order, which sets the column order.
    table {
        tableHeader(
            mapOf(
                "Command" to 1f, "Disruptor" to 1f, "Duration (seconds)" to 1f, "Limits" to 2f, "Enabled" to 1f
            )
        )
        tableBody {
            // Each row's lambdas close over that row's command, so a toggle or click reports the
            // command it belongs to.
            commands.forEach { command ->
                ChatCommandRow(
                    command = command,
                    onCheckedChange = { onToggleCommand(command.id.toInt(), command.enabled) },
                    onRowClicked = { onEditCommand(command) }
                )
            }
        }
    }
}

@Composable
private fun ChatCommandRow(
    command: ChatCommandDetails,
    onCheckedChange: (Boolean) -> Unit,
    onRowClicked: () -> Unit
) {
    // The five cells share six weight units, so the summary column gets 2 of 6, twice the width of
    // each other column.
    tableRow(
        onClick = onRowClicked,
        content = {
            Text(
                text = command.name,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center
            )
            Text(
                text = command.disruptorType,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center
            )
            Text(
                text = command.duration,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center
            )
            Text(
                text = command.summary,
                modifier = Modifier.weight(2f),
                textAlign = TextAlign.Center
            )
            Box(modifier = Modifier.weight(1f)) {
                // Switch has a fixed intrinsic width, so the weighted Box takes the column's share
                // and centers the switch inside it.
                Switch(
                    checked = command.enabled,
                    onCheckedChange = onCheckedChange,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        }
    )
}

@Composable
private fun CommandDialog(
    dialogState: ChatCommandDialogState,
    allowedDisruptors: List<DisruptorItem>,
    onEvent: (ChatCommandsEvent) -> Unit,
    isAffiliateOrPartner: Boolean
) {
    // NONE means no dialog. Any other mode composes it, which is why showDialog is passed as a
    // constant true.
    if (dialogState.mode != DialogMode.NONE) {
        val isSaveEnabled = dialogState.isValid

        // Save is gated by the view model's isValid, and save and delete send the details and id
        // from the state captured in this composition.
        AdvancedDialogBox(
            showDialog = true,
            editMode = dialogState.mode == DialogMode.EDIT,
            validateCondition = isSaveEnabled,
            onValidateRequest = { onEvent(ChatCommandsEvent.SaveCommand(dialogState.details)) },
            onDismissRequest = { onEvent(ChatCommandsEvent.DismissDialog) },
            onDeleteRequest = { onEvent(ChatCommandsEvent.DeleteCommand(dialogState.details.id)) },
            content = {
                DialogContent(
                    dialogState = dialogState,
                    allowedDisruptors = allowedDisruptors,
                    onEvent = onEvent,
                    isAffiliateOrPartner = isAffiliateOrPartner
                )
            }
        )
    }
}

@Composable
private fun DialogContent(
    dialogState: ChatCommandDialogState,
    allowedDisruptors: List<DisruptorItem>,
    onEvent: (ChatCommandsEvent) -> Unit,
    isAffiliateOrPartner: Boolean
) {
    // Only EDIT gives the edit title; any other non-NONE mode is treated as creation.
    Text(text = if (dialogState.mode == DialogMode.EDIT) "Edit Chat Command" else "New Chat Command")

    // The test tag lets UI tests find the name field.
    val modifier = Modifier.fillMaxWidth(0.8f).testTag("ChatCommandCreationNameTextField")
    // The field is controlled: the displayed text always comes from state, so a keystroke appears
    // only after the view model stores the new name.
    OutlinedTextField(
        value = dialogState.details.name,
        onValueChange = { onEvent(ChatCommandsEvent.UpdateCommandDetails(name = it)) },
        modifier = modifier,
        label = { Text("Name") },
        placeholder = { Text("Command name") },
        isError = dialogState.details.nameError != null,
        singleLine = true
    )
    // The non-null assertion below relies on this check, because the property is read again rather
    // than captured.
    if (dialogState.details.nameError != null) {
        Text(
            text = dialogState.details.nameError!!,
            color = errorLight,
            textAlign = TextAlign.Center
        )
    }
    // Disruptors are converted to dropdown items, and the chosen option goes back as
    // disruptorType; initialSelection reflects the stored type.
    dropdownSelector(
        label = "Disruptor :",
        options = allowedDisruptors.map { it.toAdvancedDropdownMenuItem() },
        initialSelection = dialogState.details.disruptorType,
        onOptionSelected = { onEvent(ChatCommandsEvent.UpdateCommandDetails(disruptorType = it)) }
    )
    // max caps input at 99 to match the label. The lower bound of 1 shown in the label is not
    // applied by this call.
    intInputField(
        value = dialogState.details.duration,
        onValueChange = { onEvent(ChatCommandsEvent.UpdateCommandDetails(duration = it)) },
        label = "Duration (from 1 to 99 seconds)",
        max = FieldsConstraints.MAX_DISRUPTOR_DURATION_SECONDS,
        modifier = Modifier.testTag("chatCommandCreationDurationTextField")
    )
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Limits")
        // The limits switch sends ToggleLimits rather than an UpdateCommandDetails field change.
        Switch(
            checked = dialogState.details.hasLimits,
            onCheckedChange = { onEvent(ChatCommandsEvent.ToggleLimits(it)) }
        )
    }

    // With hasLimits off, the cooldown and restriction inputs are left out of the composition
    // entirely.
    if (dialogState.details.hasLimits) {
        LimitsContent(dialogState.details, onEvent, isAffiliateOrPartner)
    }
}

@Composable
private fun LimitsContent(
    details: ChatCommandDetails,
    onEvent: (ChatCommandsEvent) -> Unit,
    isAffiliateOrPartner: Boolean
) {
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null cooldown is shown as an empty field. mandatory always returns false, so this
        // field never shows an error state.
        intInputField(
            value = details.cooldown ?: "",
            onValueChange = { onEvent(ChatCommandsEvent.UpdateCommandDetails(cooldown = it)) },
            label = "Cooldown",
            max = FieldsConstraints.CHAT_COMMAND_COOLDOWN_MAX_SECONDS,
            modifier = Modifier.testTag("chatCommandCreationCooldownTextField"),
            placeHolder = "Duration in seconds between two usages.",
            mandatory = { false }
        )
        // Works like the cooldown field but tracks the delay per user, with the same maximum.
        intInputField(
            value = details.userCooldown ?: "",
            onValueChange = { onEvent(ChatCommandsEvent.UpdateCommandDetails(userCooldown = it)) },
            label = "User cooldown",
            max = FieldsConstraints.CHAT_COMMAND_COOLDOWN_MAX_SECONDS,
            modifier = Modifier.testTag("chatCommandCreationUserCooldownTextField"),
            placeHolder = "Duration in seconds between two usages by the same user.",
            mandatory = { false }
        )
        // Composed inside this Column, so the restriction rows stack below the two cooldown
        // fields.
        RestrictionsContent(details, onEvent, isAffiliateOrPartner)
    }
}

@Composable
private fun RestrictionsContent(
    details: ChatCommandDetails,
    onEvent: (ChatCommandsEvent) -> Unit,
    isAffiliateOrPartner: Boolean
) {
    // This row holds only the heading and sits outside the provider below, so it keeps default
    // sizing.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Restrict usage to:")
    }

    // Turning off minimum interactive enforcement drops the extra touch-target space Material adds
    // around the switches, which keeps the rows compact. The provider adds no layout, so both rows
    // are emitted into the caller's Column.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tooltip appears on hover over the label text only, not over the switch.
            TooltipArea(
                tooltip = { TooltipBox("Restrict the chat commands to followers") },
                content = { Text("Followers") }
            )
            Switch(
                checked = details.followersRestricted,
                onCheckedChange = { onEvent(ChatCommandsEvent.UpdateCommandDetails(followersRestricted = it)) }
            )
        }
        SubscriberRestrictionSwitch(details, onEvent, isAffiliateOrPartner)
    }
}

@Composable
private fun TooltipBox(text: String) {
    // The border is drawn before the background with the same rounded shape, and the padding comes
    // last, so it spaces the text inside both.
    Box(
        modifier = Modifier
            .border(2.dp, secondaryContainerLight, RoundedCornerShape(8.dp))
            .background(Color.LightGray, RoundedCornerShape(8.dp))
            .padding(8.dp)
    ) {
        Text(text)
    }
}

@Composable
private fun SubscriberRestrictionSwitch(
    details: ChatCommandDetails,
    onEvent: (ChatCommandsEvent) -> Unit,
    isAffiliateOrPartner: Boolean
) {
    // The whole row is dimmed to half opacity when the account lacks affiliate or partner status.
    Row(
        modifier = if (!isAffiliateOrPartner) Modifier.alpha(0.5f) else Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the switch is disabled, so the tooltip still shows on hover; for ineligible
        // accounts its text is prefixed with the requirement.
        TooltipArea(
            tooltip = {
                TooltipBox(
                    if (!isAffiliateOrPartner) {
                        "[Requires Twitch Affiliate/Partner] - Restrict the chat commands to subscribers"
                    } else {
                        "Restrict the chat commands to subscribers"
                    }
                )
            },
            content = { Text("Subscribers") }
        )
        // A disabled switch ignores taps but still displays the stored subscribersRestricted
        // value.
        Switch(
            checked = details.subscribersRestricted,
            onCheckedChange = { onEvent(ChatCommandsEvent.UpdateCommandDetails(subscribersRestricted = it)) },
            modifier = Modifier.testTag("subscribersRestrictedSwitch"),
            enabled = isAffiliateOrPartner
        )
    }
}
