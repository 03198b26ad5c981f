/*
 * Renders a Twitch login screen that follows the view model's auth state and sends the user to the
 * system browser to sign in. The state is collected as Compose state, so each change recomposes
 * the screen and picks one of four branches: a connect button, a waiting spinner, an error with
 * retry, or a success branch that hands control back through onSuccessLogin. The view model owns
 * all auth state; this screen only reads it and calls start().
 */
package ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import java.awt.Desktop
import java.net.URI
import java.util.UUID
import viewmodel.AuthState
import viewmodel.AuthViewModel

@Composable
fun loginScreen(authViewModel: AuthViewModel, onSuccessLogin: () -> Unit) {
    val authState by authViewModel.authState.collectAsState()
    // Rebuilt on every recomposition, so the state parameter gets a fresh random UUID each time
    // the screen redraws. The URL asks for a token response type with a localhost:9999 redirect.
    val twitchLoginUrl = "https://id.twitch.tv/oauth2/authorize?response_type=token&force_verify=true&client_id=${authViewModel.getTwitchClientId()}&redirect_uri=http://localhost:9999&scope=channel%3Aread%3Aredemptions+channel%3Amanage%3Aredemptions+channel%3Aread%3Asubscriptions+moderator%3Aread%3Afollowers+bits%3Aread+user%3Aread%3Achat+chat%3Aedit+chat%3Aread&state=${UUID.randomUUID()}"

    when (authState) {
        is AuthState.Initial -> {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Welcome to Mess My Stream !")
                // The view model's start() runs before the browser is opened.
                Button(onClick = {
                    authViewModel.start()
                    Desktop.getDesktop().browse(URI.create(twitchLoginUrl))
                    }) {
                    Text("Click here to connect to Twitch")
                }
            }
        }

        is AuthState.Loading -> {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                CircularProgressIndicator()
                Text("Twitch logging started, please complete it in your web browser.")
            }
        }

        is AuthState.Success -> {
            // Keyed on Unit, so onSuccessLogin runs once while Success stays on screen, not on
            // every recomposition.
            LaunchedEffect(Unit) {
                onSuccessLogin()
            }
        }

        is AuthState.Error -> {
            // A delegated property cannot be smart cast, so the explicit cast is needed to reach
            // message.
            val message = (authState as AuthState.Error).message
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Error: $message", color = Color.Red)
                // Unlike the first button, Retry only reopens the browser and does not call
                // start().
                OutlinedButton(onClick = { Desktop.getDesktop().browse(URI.create(twitchLoginUrl)) }) {
                    Text("Retry")
                }
            }
        }
    }
}
