/*
 * Pairs the dialog mode, the reward being edited and a stored save flag.
 */
package viewmodel

import ui.common.DialogMode
import unnamed.isNotEmptyAndNotSelect

data class RewardDialogState(
    val mode: DialogMode = DialogMode.NONE,
    val details: RewardDetails = RewardDetails(),
    val isSaveEnabled: Boolean = false
) {
    fun canSave(): Boolean {
        // Needs non-empty name, cost and duration and a type passing isNotEmptyAndNotSelect; the
        // limit fields are ignored.
        return details.name.isNotEmpty() &&
                details.cost.isNotEmpty() &&
                details.duration.isNotEmpty() &&
                details.disruptorType.isNotEmptyAndNotSelect()
    }
}
