package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

/**
 * Starts Koin with its scopes and opens the main window.
 */
@Composable
fun ApplicationScope.MainScreen() {
    ComposableSingletons.applicationContent(this)
}
