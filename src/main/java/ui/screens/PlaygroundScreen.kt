/*
 * Shows a single outlined button labelled Test wherever this composable is placed.
 */
package ui.screens

import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

@Composable
fun test() {
    // Click does nothing.
    OutlinedButton(
        onClick = { },
        content = { Text("Test") }
    )
}
