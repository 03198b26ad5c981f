/*
 * Shows an error message in a Material snackbar, displayed again whenever the message changes,
 * with a Dismiss button that calls the caller's callback.
 */
package ui.components

import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.launch

@Composable
fun ErrorSnackbar(
    message: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same host state survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on message, so a new message restarts the effect, while recomposing with an unchanged
    // message shows nothing new.
    LaunchedEffect(message) {
        launch {
            snackbarHostState.showSnackbar(message)
        }
    }

    SnackbarHost(snackbarHostState, modifier) {
        Snackbar(
            modifier = Modifier.testTag("errorSnackbar"),
            action = {
                TextButton(
                    onClick = onDismiss,
                ) {
                    Text("Dismiss")
                }
            },
        ) {
            // The text comes from the snackbar data being shown, which is the message passed to
            // showSnackbar.
            Text(it.message)
        }
    }
}
