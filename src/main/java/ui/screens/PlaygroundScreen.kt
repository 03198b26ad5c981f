package ui.screens

import androidx.compose.material.OutlinedButton
import androidx.compose.runtime.Composable

@Composable
fun test() {
    // Click does nothing and the button renders with no content.
    OutlinedButton(
        onClick = { },
        content = { }
    )
}
