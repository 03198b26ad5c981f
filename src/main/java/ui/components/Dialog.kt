package ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.delay

private suspend fun hideAdvancedDialog(showState: MutableState<Boolean>, onRequest: () -> Unit) {
    showState.value = false
    // Visibility is cleared first, and onRequest runs only after 300 ms, which leaves time for the
    // exit animation to finish.
    delay(300)
    onRequest()
}

// The AdvancedDialogBox buttons: each hides the dialog, then runs its request.
internal suspend fun dismissDialogAction(onDismissRequest: () -> Unit, showState: MutableState<Boolean>) =
    hideAdvancedDialog(showState, onDismissRequest)

internal suspend fun cancelDialogAction(onDismissRequest: () -> Unit, showState: MutableState<Boolean>) =
    hideAdvancedDialog(showState, onDismissRequest)

internal suspend fun deleteDialogAction(onDeleteRequest: () -> Unit, showState: MutableState<Boolean>) =
    hideAdvancedDialog(showState, onDeleteRequest)

internal suspend fun saveDialogAction(onValidateRequest: () -> Unit, showState: MutableState<Boolean>) =
    hideAdvancedDialog(showState, onValidateRequest)

private fun animateInCustomDialog(animateInState: MutableState<Boolean>) {
    animateInState.value = true
}

/**
 * The empty tap detector takes taps inside the dialog, so they do nothing here.
 */
private val customDialogTapHandler: suspend PointerInputScope.() -> Unit = {
    detectTapGestures { }
}

/**
 * Only Enter and Spacebar match this filter. Every other key yields false. Taken before the
 * dialog's content sees them, so they never reach the dismissing backdrop as a click; typed text
 * still reaches the fields.
 */
internal val customDialogKeyFilter: (KeyEvent) -> Boolean = {
    it.key == Key.Enter || it.key == Key.Spacebar
}
