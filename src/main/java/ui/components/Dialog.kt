package ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.delay

private suspend fun hideAdvancedDialog(showState: MutableState<Boolean>, onRequest: () -> Unit) {
    showState.value = false
    // Visibility is cleared first, and onRequest runs only after 300 ms, which leaves time for the
    // exit animation to finish.
    delay(300)
    onRequest()
}

private fun animateInCustomDialog(animateInState: MutableState<Boolean>) {
    animateInState.value = true
}

/**
 * The empty tap detector takes taps inside the dialog, so they do nothing here.
 */
private val customDialogTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { }
}

/**
 * Only Enter and Spacebar match this filter. Every other key yields false.
 */
private val customDialogKeyFilter: (KeyEvent) -> Boolean = {
    it.key == Key.Enter || it.key == Key.Spacebar
}
