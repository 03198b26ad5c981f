/*
 * Backs a chat-command settings screen: it loads the channel's stored disrupted chat commands,
 * turns each into editable text details, and publishes them with dialog state through one state
 * flow. UI events enter through onEvent and either change that state directly or launch coroutines
 * that call the repositories and then reload the list. A create/edit dialog keeps its own details,
 * checks them on each field change and saves them through createCommand or updateCommand. Saving,
 * toggling and deleting all finish by calling loadCommands, so the shown list always comes from
 * the repository rather than from local edits.
 */
package viewmodel

import androidx.lifecycle.viewModelScope
import data.DisruptorItem
import data.repositories.ChatCommandUserCooldownRepository
import data.repositories.DisruptedChatCommandRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import model.DisruptedChatCommandModel
import model.DisruptorType
import ui.common.DialogMode
import unnamed.isNotEmptyAndNotSelect
import unnamed.toLong

class ChatCommandsViewModel(
    private val chatCommandsRepository: DisruptedChatCommandRepository,
    private val chatCommandUserCooldownRepository: ChatCommandUserCooldownRepository
) : AppViewModel() {
    internal val logger = KotlinLogging.logger {}

    /**
     * Mutable state owned by this view model, while the UI observes only uiState. The list of
     * allowed disruptors holds every DisruptorType entry, each marked true with its own
     * description as the display text.
     */
    internal val _uiState = MutableStateFlow(
        ChatCommandsUiState(
            allowedDisruptors = getDisruptors(),
            isAffiliateOrPartner = isAffiliateOrPartner()
        )
    )
    val uiState: StateFlow<ChatCommandsUiState> = _uiState.asStateFlow()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so _uiState already
     * exists when this first load writes into it.
     */
    init {
        loadCommands()
    }

    /**
     * Sends each event to one handler. DismissError only clears the message and leaves the rest of
     * the state unchanged.
     */
    fun onEvent(event: ChatCommandsEvent) {
        when (event) {
            is ChatCommandsEvent.LoadCommands -> loadCommands()
            is ChatCommandsEvent.ToggleCommand -> toggleCommand(event.id, event.enabled)
            is ChatCommandsEvent.DeleteCommand -> deleteCommand(event.id)
            is ChatCommandsEvent.ShowEditDialog -> showEditDialog(event.command)
            is ChatCommandsEvent.ShowCreateDialog -> showCreateDialog()
            is ChatCommandsEvent.DismissDialog -> dismissDialog()
            is ChatCommandsEvent.SaveCommand -> viewModelScope.launch { saveCommand(event.details, this@ChatCommandsViewModel) }
            is ChatCommandsEvent.UpdateCommandDetails -> updateCommandDetails(event)
            is ChatCommandsEvent.ToggleLimits -> toggleLimits(event.enabled)
            is ChatCommandsEvent.DismissError -> _uiState.update { it.copy(errorMessage = null) }
        }
    }

    /**
     * The load runs in its own coroutine, so callers continue before the list is refreshed. On
     * failure the old list stays and only an error message is set.
     */
    internal fun loadCommands() {
        viewModelScope.launch {
            try {
                val commands = chatCommandsRepository.getAll(userId)
                    .map(::toDetails)
                _uiState.update { it.copy(commands = commands) }
            } catch (e: Exception) {
                logger.error(e) { "Failed to load commands" }
                _uiState.update { it.copy(errorMessage = "Failed to load commands") }
            }
        }
    }

    /**
     * After a successful change, the list is reloaded so the switch shows the stored value. The
     * error message is set only if the repository call throws.
     */
    private fun toggleCommand(id: Int, enabled: Boolean) {
        viewModelScope.launch {
            try {
                chatCommandsRepository.enable(id.toLong(), (!enabled).toLong())
                loadCommands()
            } catch (e: Exception) {
                logger.error(e) { "Failed to toggle command" }
                _uiState.update { it.copy(errorMessage = "Failed to toggle command") }
            }
        }
    }

    /**
     * Deletes the command first and then its per-user cooldown records, reloads the list and
     * closes the dialog. If either delete throws, the dialog stays open and an error message is
     * shown.
     */
    private fun deleteCommand(id: String) {
        viewModelScope.launch {
            try {
                chatCommandsRepository.delete(id.toLong())
                chatCommandUserCooldownRepository.deleteCommandCooldowns(id.toLong())
                loadCommands()
                dismissDialog()
            } catch (e: Exception) {
                logger.error(e) { "Failed to delete command" }
                _uiState.update { it.copy(errorMessage = "Failed to delete command") }
            }
        }
    }

    /**
     * Opens the dialog on an existing command and marks it valid right away, because stored
     * commands have already passed the checks.
     */
    private fun showEditDialog(command: ChatCommandDetails) {
        _uiState.update {
            it.copy(
                dialogState = it.dialogState.copy(
                    mode = DialogMode.EDIT,
                    details = command,
                    isValid = true
                )
            )
        }
    }

    /**
     * A new dialog starts from blank defaults and is marked invalid until UpdateCommandDetails
     * checks the fields.
     */
    private fun showCreateDialog() {
        _uiState.update {
            it.copy(
                dialogState = it.dialogState.copy(
                    mode = DialogMode.CREATE,
                    details = createDefaultDetails(),
                    isValid = false
                )
            )
        }
    }

    internal fun dismissDialog() {
        _uiState.update {
            it.copy(dialogState = it.dialogState.copy(mode = DialogMode.NONE))
        }
    }

    private fun saveCommand(details: ChatCommandDetails) {
        viewModelScope.launch {
            try {
                // A command without an id has not been stored yet
                if (details.id.isEmpty()) createCommand(details) else updateCommand(details)
                // The dialog closes only when create or update finishes without an exception.
                // Errors from parsing or storage fall into the catch below and leave the dialog
                // open.
                loadCommands()
                dismissDialog()
            } catch (e: Exception) {
                logger.error(e) { "Failed to save command" }
                _uiState.update { it.copy(errorMessage = "Failed to save command") }
            }
        }
    }

    /**
     * Merges one partial edit: a null field in the event keeps the current value. When hasLimits
     * is off, the cooldowns become null and both restrictions become false, whatever the event
     * holds. The name is checked again and validity is recomputed from the merged details.
     */
    private fun updateCommandDetails(update: ChatCommandsEvent.UpdateCommandDetails) {
        _uiState.update { state ->
            val updatedName = update.name ?: state.dialogState.details.name
            val nameError = validateCommandName(updatedName)
            val updatedDetails = state.dialogState.details.copy(
                name = updatedName,
                nameError = nameError,
                disruptorType = update.disruptorType ?: state.dialogState.details.disruptorType,
                duration = update.duration ?: state.dialogState.details.duration,
                cooldown = if (state.dialogState.details.hasLimits) update.cooldown ?: state.dialogState.details.cooldown else null,
                userCooldown = if (state.dialogState.details.hasLimits) update.userCooldown ?: state.dialogState.details.userCooldown else null,
                followersRestricted = if (state.dialogState.details.hasLimits) update.followersRestricted ?: state.dialogState.details.followersRestricted else false,
                subscribersRestricted = if (state.dialogState.details.hasLimits) update.subscribersRestricted ?: state.dialogState.details.subscribersRestricted else false
            )
            state.copy(
                dialogState = state.dialogState.copy(
                    details = updatedDetails,
                    isValid = validateCommandDetails(updatedDetails)
                )
            )
        }
    }

    /**
     * An empty name gives no error message, and neither does a lone "!". Examples: "abc" gives the
     * "must start" error, "!ab1" gives the letters error, and "!clip" passes.
     */
    private fun validateCommandName(name: String): String? {
        if (name.isEmpty()) return null
        if (!name.startsWith("!")) return "Command must start with !"
        if (name.length > 1 && !name.matches(Regex("^![a-zA-Z]+$"))) {
            return "Command can only contain letters"
        }
        return null
    }

    /**
     * Valid only when the name has no error and is more than "!", no other stored command uses the
     * same name, a disruptor has been chosen and a duration is entered. For a new command (empty
     * id), any stored command with the same name counts as a duplicate. When editing, the
     * command's own entry is skipped by comparing ids.
     */
    private fun validateCommandDetails(details: ChatCommandDetails): Boolean {
        if (details.nameError == null && details.name.isNotEmpty() && details.name != "!") {
            val isDuplicate = uiState.value.commands.any {
                it.name == details.name && (details.id.isEmpty() || it.id.toInt() != details.id.toInt())
            }
            if (!isDuplicate) {
                return details.disruptorType.isNotEmptyAndNotSelect() && details.duration.isNotEmpty()
            }
        }

        return false;
    }

    /**
     * Only flips hasLimits. The limit fields are cleared or kept the next time
     * UpdateCommandDetails runs, since that method reads this flag.
     */
    private fun toggleLimits(enabled: Boolean) {
        _uiState.update {
            it.copy(
                dialogState = it.dialogState.copy(
                    details = it.dialogState.details.copy(hasLimits = enabled)
                )
            )
        }
    }

    private fun getDisruptors(): List<DisruptorItem> =
        DisruptorType.entries
            .map {
                DisruptorItem(it, true, it.description)
            }

    /**
     * Called inside saveCommand's coroutine. duration.toInt() throws on text that is not a number,
     * and saveCommand reports that. Cooldown text that cannot be parsed is stored as null.
     */
    internal fun createCommand(details: ChatCommandDetails) {
        chatCommandsRepository.insert(
            command = DisruptedChatCommandModel(
                name = details.name,
                channelId = userId,
                disruptor = DisruptorType.fromLabel(details.disruptorType),
                duration = details.duration.toInt(),
                cooldown = if (details.hasLimits) details.cooldown?.toIntOrNull() else null,
                userCooldown = if (details.hasLimits) details.userCooldown?.toIntOrNull() else null,
                // We only enable created commands
                enabled = true,
                followersRestricted = if (details.hasLimits) details.followersRestricted else false,
                subscribersRestricted = if (details.hasLimits) details.subscribersRestricted else false
            )
        )
    }

    /**
     * Writes the whole command under its existing id. It then resets cooldown tracking. An empty
     * cooldown sets cooldownUntil to now. An empty user cooldown deletes the per-user records. A
     * value that differs from the one in the loaded list resets the matching tracking too.
     * Example: if the stored cooldown is "30" and the new one is "60", cooldownUntil is set to
     * now.
     */
    internal fun updateCommand(details: ChatCommandDetails) {
        chatCommandsRepository.update(
            command = DisruptedChatCommandModel(
                name = details.name,
                channelId = userId,
                disruptor = DisruptorType.fromLabel(details.disruptorType),
                duration = details.duration.toInt(),
                cooldown = if (details.hasLimits) details.cooldown?.toIntOrNull() else null,
                userCooldown = if (details.hasLimits) details.userCooldown?.toIntOrNull() else null,
                enabled = details.enabled,
                followersRestricted = if (details.hasLimits) details.followersRestricted else false,
                subscribersRestricted = if (details.hasLimits) details.subscribersRestricted else false,
                id = details.id.toInt()
            )
        )
        if (details.userCooldown.isNullOrEmpty()) {
            // Delete user cooldown tracking
            chatCommandUserCooldownRepository.deleteCommandCooldowns(details.id.toLong())
        }
        if (details.cooldown.isNullOrEmpty()) {
            chatCommandsRepository.setCooldownUntil(details.id.toLong(), Instant.now())
        }
        // If cooldown value is different from the previous, need to fetch it and compare
        val prevCommand = uiState.value.commands.find { it.id == details.id }
        if (
            prevCommand != null
        ) {
            if (details.cooldown != null && details.cooldown != prevCommand.cooldown) {
                chatCommandsRepository.setCooldownUntil(details.id.toLong(), Instant.now())
            }
            if (details.userCooldown != null && details.userCooldown != prevCommand.userCooldown) {
                // Delete user cooldown tracking
                chatCommandUserCooldownRepository.deleteCommandCooldowns(details.id.toLong())
            }
        }
    }

    /**
     * Stricter than validateCommandName: the name must be "!" followed by at least one letter, and
     * it must not repeat another stored command's name, using the same id rule as
     * validateCommandDetails.
     */
    private fun commandNameValid(): Boolean {
        val details = uiState.value.dialogState.details
        if (!details.name.matches(Regex("^![a-zA-Z]+$"))) return false

        val isDuplicate = uiState.value.commands.any {
            it.name == details.name && (details.id.isEmpty() || it.id.toInt() != details.id.toInt())
        }
        return !isDuplicate
    }

    /**
     * Defaults for a new command. The empty id sends saveCommand to the create path. The disruptor
     * placeholder text is what the disruptor check treats as not yet chosen.
     */
    private fun createDefaultDetails(): ChatCommandDetails = ChatCommandDetails(
        id = "",
        name = "",
        disruptorType = "Select \u2b9f",
        duration = "",
        cooldown = null,
        userCooldown = null,
        enabled = true,
        followersRestricted = false,
        subscribersRestricted = false,
        summary = "",
        hasLimits = false
    )

    /**
     * Turns a stored model into dialog text fields. Null cooldowns stay null, so the limit checks
     * in updateCommand can tell "no limit" apart from a value.
     */
    private fun toDetails(command: DisruptedChatCommandModel): ChatCommandDetails =
        ChatCommandDetails(
            id = command.id.toString(),
            name = command.name,
            disruptorType = command.disruptor.label,
            duration = command.duration.toString(),
            cooldown = command.cooldown?.toString(),
            userCooldown = command.userCooldown?.toString(),
            enabled = command.enabled,
            followersRestricted = command.followersRestricted,
            subscribersRestricted = command.subscribersRestricted,
            summary = buildChatCommandSummary(command),
            hasLimits = hasLimits(command)
        )

    /**
     * One line per active limit, in a fixed order, each ending with a newline. Example: a command
     * restricted to followers with a cooldown of 30 gives "Followers restricted\nCooldown : 30
     * seconds\n". A command with no limits gives an empty string.
     */
    private fun buildChatCommandSummary(command: DisruptedChatCommandModel): String {
        return buildString {
            if (command.followersRestricted) append("Followers restricted\n")
            if (command.subscribersRestricted) append("Subscribers restricted\n")
            command.cooldown?.let { append("Cooldown : $it seconds\n") }
            command.userCooldown?.let { append("User cooldown : $it seconds\n") }
        }
    }

    /**
     * True if any of the four limit fields is set, so an edit dialog opens with the limit section
     * on when the stored command has a restriction or cooldown.
     */
    private fun hasLimits(command: DisruptedChatCommandModel): Boolean =
        command.followersRestricted || command.subscribersRestricted ||
        command.cooldown != null || command.userCooldown != null
}
