/*
 * Shows a setup form that guides the user through registering a Twitch application and collects
 * its client ID. The screen reads the view model's uiState flow and forwards text edits to
 * updateClientId. It shows any error text from that state in red. Done calls save and runs onDone
 * only when save returns true.
 */
package ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import java.awt.Desktop
import java.net.URI

import viewmodel.TwitchSetupViewModel

@Composable
fun twitchSetupScreen(
    viewModel: TwitchSetupViewModel,
    onDone: () -> Unit,
) {
    // collectAsState recomposes the screen whenever the view model publishes a new state.
    val uiState by viewModel.uiState.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Set up your Twitch app")
        Text("Mess My Stream needs its own Twitch application to talk to the Twitch API. Register one below, then paste its Client ID here.")
        // Opens the console in the system's default browser through AWT Desktop.
        OutlinedButton(onClick = {
            Desktop.getDesktop().browse(URI.create("https://dev.twitch.tv/console/apps"))
        }) { Text("Open Twitch Developer Console") }
        // These settings are shown as text only; nothing here checks them.
        Text("OAuth Redirect URL to use when registering: http://localhost:9999")
        Text("Category: Application Integration")
        Text("Client Type: Public.")

        // The field shows uiState.clientId, so typed text appears only after the view model stores
        // it.
        OutlinedTextField(
            value = uiState.clientId,
            onValueChange = viewModel::updateClientId,
            modifier = Modifier.width(400.dp),
            label = { Text("Client ID") },
        )

        // Nothing is drawn while error is null.
        uiState.error?.let {
            Text(it, color = Color.Red)
        }

        // Leave the setup screen only once the client ID has been saved
        Button(onClick = {
            if (viewModel.save()) onDone()
        }) { Text("Done") }
    }
}
