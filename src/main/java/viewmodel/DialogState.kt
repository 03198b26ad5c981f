/*
 * Immutable dialog state whose defaults give mode NONE, placeholder details and isValid false, so
 * a fresh dialog starts invalid.
 */
package viewmodel

import ui.common.DialogMode

data class DialogState(
    val mode: DialogMode = DialogMode.NONE,
    val details: DisruptTriggerDetailsState = DisruptTriggerDetailsState(
        "", "Select \u2b9f", "Select \u2b9f", "", "", "", "", false, true
    ),
    val isValid: Boolean = false
)
