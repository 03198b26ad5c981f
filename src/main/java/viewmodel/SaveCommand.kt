/*
 * Saves a chat command through the view model, creating it when its id is empty and updating it
 * otherwise, then reloading the list and closing the dialog; any exception is logged and shown as
 * an error message.
 */
package viewmodel

import kotlinx.coroutines.flow.update

/**
 * Save command
 */
internal suspend fun saveCommand(
    details: ChatCommandDetails,
    viewModel: ChatCommandsViewModel
) {
    try {
        val isCreating = details.id.isEmpty()

        if (isCreating) {
            viewModel.createCommand(details)
        } else {
            viewModel.updateCommand(details)
        }

        // Reload commands list BEFORE closing dialog
        viewModel.loadCommands()

        // Close dialog after list is updated
        viewModel.dismissDialog()
    } catch (e: Exception) {
        // An exception from create, update or reload skips dismissDialog, so the dialog stays open
        // with this error message set.
        viewModel.logger.error(e) { "Failed to save command" }
        viewModel._uiState.update { state ->
            state.copy(errorMessage = "Failed to save command")
        }
    }
}
