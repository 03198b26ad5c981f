/*
 * Follows a Twitch session through login, the choice of start screen and app init, against the
 * server from Twitch.standIn() and the app's database. Before each test, standIn is reset, the app
 * started and client id "client-1" stored. Login goes through the callback server that
 * AuthViewModel.start opens on localhost:9999: callback waits for that server, then sends the path
 * with or without a token. Tests that build AppInitViewModel close the TwitchClient from
 * TwitchScope in finally, after init has run.
 */
package viewmodel

import com.github.twitch4j.TwitchClient
import data.AppUserSettingType
import data.repositories.AppUserSettingsRepository
import data.repositories.TwitchUserSettingsData
import data.repositories.TwitchUserSettingsRepository
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import model.LoggedInUser
import testing.Twitch
import testing.eventually
import testing.get
import testing.startApp
import testing.stopApp
import ui.navigation.ConnectError
import ui.navigation.Init
import ui.navigation.Login
import ui.navigation.Onboarding
import unnamed.RepositoryScope
import unnamed.TwitchScope
import unnamed.ViewModelScope

class TwitchSessionTest {
    private val clientId = "client-1"
    private val standIn = Twitch.standIn()

    @BeforeTest
    fun start() {
        standIn.reset()
        startApp()
        get<AppUserSettingsRepository>(RepositoryScope).upsert(AppUserSettingType.TWITCH_CLIENT_ID, clientId)
    }

    @AfterTest
    fun stop() = stopApp()

    /** Calls the callback server that AuthViewModel.start() opens, once it is up. */
    private fun callback(path: String) = run {
        // Retried until a request to the root succeeds, which only shows that the server is up;
        // its answer is not used.
        eventually { runCatching { Twitch.get("http://localhost:9999/") }.isSuccess }
        // Returns the response so tests can check its status code.
        Twitch.get("http://localhost:9999$path")
    }

    /**
     * Stores a session for standIn's broadcaster with whatever token is given, valid or not.
     */
    private fun storeSession(token: String) =
        get<TwitchUserSettingsRepository>(RepositoryScope).upsert(TwitchUserSettingsData.Insert(token, standIn.broadcaster.id))

    @Test
    fun `login stores the validated token and moves on to onboarding`() {
        val auth = get<AuthViewModel>(ViewModelScope)
        auth.start()

        // What the callback page does with the token in the redirect's fragment.
        val token = Twitch.issueToken(auth.getTwitchClientId())
        // A 200 answer comes with AuthState.Success for the broadcaster, and both the token and
        // the user id are stored.
        val response = callback("/token?access_token=$token")

        assertEquals(200, response.statusCode())
        assertEquals(AuthState.Success(standIn.broadcaster.id), auth.authState.value)
        val stored = get<TwitchUserSettingsRepository>(RepositoryScope).select()!!
        assertEquals(token, stored.accessToken)
        assertEquals(standIn.broadcaster.id, stored.userId)
        // The session is stored but onboarding is not marked done, so the start screen is
        // Onboarding.
        assertEquals(Onboarding, get<FirstScreenViewModel>(ViewModelScope).computeStartScreen())
    }

    @Test
    fun `a callback without a token is an error, and a retry with one logs in`() {
        val auth = get<AuthViewModel>(ViewModelScope)
        auth.start()

        // Without access_token the server answers 400, sets an error state and stores nothing. The
        // same server then still accepts the retry.
        val response = callback("/token")

        assertEquals(400, response.statusCode())
        assertEquals(AuthState.Error("Could not retrieve the access token"), auth.authState.value)
        assertNull(get<TwitchUserSettingsRepository>(RepositoryScope).select())

        callback("/token?access_token=${Twitch.issueToken(clientId)}")
        assertEquals(AuthState.Success(standIn.broadcaster.id), auth.authState.value)
    }

    @Test
    fun `a stored session starts on init when valid, on login when rejected, on connect error when twitch is unreachable`() {
        // Onboarding is marked done, so the start screen depends on the session alone. Each case
        // gets FirstScreenViewModel again and reads its initialStartScreen.
        get<AppUserSettingsRepository>(RepositoryScope).upsert(AppUserSettingType.APP_ONBOARDING_COMPLETED, "TRUE")

        storeSession(Twitch.issueToken(clientId))
        assertEquals(Init, get<FirstScreenViewModel>(ViewModelScope).initialStartScreen)

        // A token standIn never issued is refused, which leads to Login.
        storeSession("revoked-or-unknown")
        assertEquals(Login, get<FirstScreenViewModel>(ViewModelScope).initialStartScreen)

        // With Twitch unreachable the start screen is ConnectError. The finally brings standIn
        // back for later tests.
        Twitch.stop()
        try {
            assertEquals(ConnectError, get<FirstScreenViewModel>(ViewModelScope).initialStartScreen)
        } finally {
            Twitch.standIn()
        }
    }

    @Test
    fun `init subscribes to the five event types and stores the affiliate flag`() {
        // Marks the broadcaster as affiliate, so init stores affiliatePartner as true and
        // LoggedInUser in TwitchScope carries it.
        Twitch.control("broadcaster?type=affiliate")
        storeSession(Twitch.issueToken(clientId))

        val init = get<AppInitViewModel>(ViewModelScope)
        try {
            // The wait ends on any state other than Loading, so a failed init is reported as Error
            // instead of running out of time.
            eventually { init.uiState.value != AppInitUiState.Loading }
            assertEquals(AppInitUiState.Success, init.uiState.value)
            // The subscription count is waited on on its own, apart from the Success state.
            eventually { standIn.subscriptions.size == 5 }
            assertEquals(
                setOf(
                    "channel.cheer", "channel.subscribe", "channel.follow", "channel.chat.message",
                    "channel.channel_points_custom_reward_redemption.add",
                ),
                standIn.subscriptions.map { it["type"] }.toSet(),
            )
            assertEquals(true, get<TwitchUserSettingsRepository>(RepositoryScope).select()?.affiliatePartner)
            assertTrue(get<LoggedInUser>(TwitchScope).affiliatePartner)
        } finally {
            get<TwitchClient>(TwitchScope).close()
        }
    }

    @Test
    fun `init ends in the error state when twitch refuses the session`() {
        // A token standIn never issued ends init in Error.
        storeSession("revoked-or-unknown")

        val init = get<AppInitViewModel>(ViewModelScope)
        try {
            eventually { init.uiState.value != AppInitUiState.Loading }
            assertEquals(AppInitUiState.Error, init.uiState.value)
        } finally {
            get<TwitchClient>(TwitchScope).close()
        }
    }
}
