/*
 * Shows a startup screen driven by the view model's initialization state. The screen observes
 * uiState and branches on its three values. Loading draws a centered spinner with a caption.
 * Success and Error hand control to the caller's lambdas.
 */
package ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import viewmodel.AppInitUiState
import viewmodel.AppInitViewModel

@Composable
fun appInitScreen(
    appInitViewModel: AppInitViewModel,
    onSuccess: () -> Unit,
    onError: () -> Unit,
) {
    // Delegated collection means each new uiState value recomposes this function and re-runs the
    // branch below.
    val state by appInitViewModel.uiState.collectAsState()

    when (state) {
        AppInitUiState.Loading -> {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Text("Launching Mess My Stream ...")
            }
        }
        // Draws nothing on this path; the caller's lambda decides what follows a successful start.
        AppInitUiState.Success -> onSuccess()
        // As with success, nothing is drawn and the caller's lambda handles the failure.
        AppInitUiState.Error -> onError()
    }
}
