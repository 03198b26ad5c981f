/*
 * Runs a local Twitch sign-in. start() launches an embedded Netty server on localhost port 9999 to
 * receive the OAuth redirect, exchange the access token for a user id through AuthService, and
 * store both in TwitchUserSettingsRepository. Progress is published through authState, which moves
 * from Initial to Loading and then to Success or Error; reset() returns it to Initial. The server
 * runs in its own IO scope rather than the ViewModel's, and that scope is cancelled only after a
 * successful exchange.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import data.AppUserSettingType
import data.repositories.AppUserSettingsRepository
import data.repositories.TwitchUserSettingsData
import data.repositories.TwitchUserSettingsRepository
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import service.AuthService

class AuthViewModel(
    private val authService: AuthService,
    private val twitchUserSettingsRepository: TwitchUserSettingsRepository,
    private val appUserSettingsRepository: AppUserSettingsRepository
) : ViewModel() {
    private val _authState = MutableStateFlow<AuthState>(AuthState.Initial)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    fun getTwitchClientId(): String {
        // Returns an empty string when no client id is stored, so callers always get a non-null
        // value.
        return appUserSettingsRepository.get(AppUserSettingType.TWITCH_CLIENT_ID) ?: ""
    }

    fun reset() {
        _authState.value = AuthState.Initial
    }

    fun start() {
        // Set before the server starts, so observers see Loading while the app waits for the
        // browser redirect.
        _authState.value = AuthState.Loading

        val serverScope = CoroutineScope(Dispatchers.IO)
        serverScope.launch {
            // start(wait = true) keeps the launched coroutine suspended for as long as the server
            // runs, and the redirect has to target this host and port.
            embeddedServer(Netty, port = 9999, host = "localhost") {
                routing {
                    // The token arrives in the URL fragment, which the browser never sends;
                    // this page forwards it to /token as a query parameter.
                    get("/") {
                        call.respondText(ContentType.Text.Html) {
                            """
<!DOCTYPE html>
<html>
<head>
    <title>OAuth Callback</title>
</head>
<body>
    <script>
        (function() {
            const hashParams = new URLSearchParams(window.location.hash.substring(1));
            const accessToken = hashParams.get('access_token');
            if (accessToken) {
                const redirectUrl = '/token?access_token=' + encodeURIComponent(accessToken);
                window.location.href = redirectUrl;
            } else {
                document.body.innerHTML = 'No access token found in URL.';
            }
        })();
    </script>
</body>
</html>
                            """.trimIndent()
                        }
                    }

                    get("/token") {
                        // Filled from the query string built by the page served at /, which copies
                        // the token out of the fragment.
                        val accessToken = call.parameters["access_token"]

                        // A missing token sets Error and answers 400, but the server stays up, so
                        // a later redirect can still succeed.
                        if (accessToken == null) {
                            _authState.value = AuthState.Error("Could not retrieve the access token")
                            call.response.status(HttpStatusCode.BadRequest)
                            call.respond("Could not retrieve the access token. Please restart the app and try again.")
                            return@get
                        }

                        // The token exchange and the upsert share one try, so a failure in either
                        // reports Error with the exception message and answers 500 while the
                        // server keeps running.
                        try {
                            val userId = authService.getUserIdFromAccessToken(accessToken)
                            twitchUserSettingsRepository.upsert(TwitchUserSettingsData.Insert(accessToken, userId))

                            _authState.value = AuthState.Success(userId)
                            // The reply is written before the scope is cancelled, so the browser
                            // receives the confirmation text.
                            call.respondText("Twitch authentication successful! You can close this page.")
                            
                            // Shut the local server down once the token is stored
                            serverScope.cancel()

                        } catch (e: Exception) {
                            _authState.value = AuthState.Error("Authentication failed: ${e.message}")
                            call.response.status(HttpStatusCode.InternalServerError)
                            call.respond("Authentication failed. Please try again.")
                        }
                    }
                }
            }.start(wait = true)
        }
    }
}
