/*
 * Deletes a trigger, then reloads triggers and dismisses the dialog; any failure is logged and set
 * as the UI error.
 */
package viewmodel

import kotlinx.coroutines.flow.update
import model.ChannelSupportAction

suspend fun ChannelSupportActionsViewModel.deleteTrigger(type: String, id: String) {
    try {
        // CHEER triggers also lose their cheer config under the same numeric id; a non-numeric id
        // throws into the catch.
        if (ChannelSupportAction.fromLabel(type) == ChannelSupportAction.CHEER) {
            cheerTriggerConfigRepository.delete(id.toLong())
        }
        disruptedTriggerRepository.delete(id.toLong())
        loadTriggers()
        dismissDialog()
    } catch (e: Exception) {
        logger.error(e) { "Failed to delete trigger" }
        _uiState.update { it.copy(error = "Failed to delete trigger") }
    }
}
