/*
 * Checks SettingsViewModel as the app wires it: cooldown saves, the announcement volume, sidebar
 * navigation and logout. Results are read back from the repositories and from the Twitch server
 * that Twitch.standIn() gives. Before each test, start runs the app and stores an affiliate
 * session for channel "1234". Several checks get SettingsViewModel from ViewModelScope a second
 * time and read its uiState, to show what a later open would display. The logout tests end by
 * waiting until ViewModelScope hands out a different AuthViewModel, so the scopes are rebuilt
 * before stopApp runs.
 */
package viewmodel

import com.github.twitch4j.TwitchClient
import data.AppUserSettingType
import data.repositories.AppUserSettingsRepository
import data.repositories.ChatCommandGlobalUserCooldownRepository
import data.repositories.ChatCommandSettingsRepository
import data.repositories.ChatCommandsSettingsData
import data.repositories.TwitchUserSettingsData
import data.repositories.TwitchUserSettingsRepository
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import model.ChatCommandGlobalUserCooldownModel
import testing.Twitch
import testing.eventually
import testing.get
import testing.startApp
import testing.stopApp
import testing.storeSession
import ui.navigation.TwitchSetup
import unnamed.RepositoryScope
import unnamed.TwitchScope
import unnamed.ViewModelScope

/** The Settings tab's view model, as Koin builds it. */
class SettingsTest {
    private val channel = "1234"

    @BeforeTest
    fun start() {
        startApp()
        storeSession(channel, affiliate = true)
    }

    @AfterTest
    fun stop() = stopApp()

    /**
     * Wraps chat-command events in SettingsEvent.ChatCommands, the form in which the view model
     * receives them.
     */
    private fun SettingsViewModel.chat(event: ChatCommandSettingsEvent) = onEvent(SettingsEvent.ChatCommands(event))

    @Test
    fun `saved cooldowns are stored, and a changed or blank one resets what is running`() {
        val settings = get<SettingsViewModel>(ViewModelScope)
        val stored = get<ChatCommandSettingsRepository>(RepositoryScope)
        val userCooldowns = get<ChatCommandGlobalUserCooldownRepository>(RepositoryScope)

        // The values are given as strings and stored as numbers only on SaveSettings: 30 as
        // globalCooldownDuration and 10 as globalCooldownPerUser.
        settings.chat(ChatCommandSettingsEvent.UpdateGlobalCooldown("30"))
        settings.chat(ChatCommandSettingsEvent.UpdateUserCooldown("10"))
        settings.chat(ChatCommandSettingsEvent.SaveSettings)
        eventually { stored.select(channel)?.globalCooldownPerUser == 10 }
        assertEquals(30, stored.select(channel)?.globalCooldownDuration)
        assertEquals(listOf("30", "10"), get<SettingsViewModel>(ViewModelScope).uiState.value.let { listOf(it.globalCooldown, it.globalUserCooldown) })

        // Cooldowns running since the last use of a command.
        val later = Instant.now().plusSeconds(600)
        // Both the channel's global cooldown and user "42"'s cooldown are set to end 600 seconds
        // from now. The saves that follow can then show which running cooldowns they reset.
        stored.update(ChatCommandsSettingsData.Update(channel, globalCooldownUntil = later))
        userCooldowns.upsert(ChatCommandGlobalUserCooldownModel("42", channel, later))

        // Changing the global duration to 40 pulls globalCooldownUntil back before later, while
        // user "42"'s cooldown is kept.
        settings.chat(ChatCommandSettingsEvent.UpdateGlobalCooldown("40"))
        settings.chat(ChatCommandSettingsEvent.SaveSettings)
        eventually { stored.select(channel)?.globalCooldownDuration == 40 && stored.select(channel)!!.globalCooldownUntil!! < later }
        assertNotNull(userCooldowns.getUserCooldown(channel, "42"))

        // A blank per-user cooldown is stored as null and also removes user "42"'s running
        // cooldown.
        settings.chat(ChatCommandSettingsEvent.UpdateUserCooldown(""))
        settings.chat(ChatCommandSettingsEvent.SaveSettings)
        eventually { stored.select(channel)?.globalCooldownPerUser == null && userCooldowns.getUserCooldown(channel, "42") == null }
    }

    @Test
    fun `the announcement volume is stored and shown on the next open`() {
        val settings = get<SettingsViewModel>(ViewModelScope)
        // 100 is the level shown while no level is stored.
        assertEquals(100f, settings.uiState.value.disruptorAnnouncementSoundLevel)

        settings.onEvent(SettingsEvent.Sound(SoundSettingsEvent.UpdateSoundLevel(40f)))

        // The level is written at once, with no save event, as the string "40.0" made from the
        // float.
        assertEquals("40.0", get<AppUserSettingsRepository>(RepositoryScope).get(AppUserSettingType.DISRUPTOR_ANNOUCEMENT_SOUND_LEVEL))
        assertEquals(40f, get<SettingsViewModel>(ViewModelScope).uiState.value.disruptorAnnouncementSoundLevel)
    }

    @Test
    fun `the sidebar switches the page shown`() {
        val settings = get<SettingsViewModel>(ViewModelScope)

        settings.onEvent(SettingsEvent.Navigation(NavigationEvent.ChangeScreen(SettingScreen.SOUND)))

        // The switch shows as the active screen becoming SOUND with isAnimating set.
        eventually { settings.uiState.value.activeScreen == SettingScreen.SOUND && settings.uiState.value.isAnimating }
    }

    @Test
    fun `logout revokes the token, forgets the session and renews the scopes`() {
        // Reset first, so tokens left by other tests do not affect the token check below.
        val standIn = Twitch.standIn().apply { reset() }
        // The token is issued for "client-1", the client id just stored, and is stored as the
        // broadcaster's session.
        get<AppUserSettingsRepository>(RepositoryScope).upsert(AppUserSettingType.TWITCH_CLIENT_ID, "client-1")
        val token = Twitch.issueToken("client-1")
        get<TwitchUserSettingsRepository>(RepositoryScope).upsert(TwitchUserSettingsData.Insert(token, standIn.broadcaster.id))
        val auth = get<AuthViewModel>(ViewModelScope)
        var loggedOut = false

        // Logout takes a callback; loggedOut records that it ran, and it is checked right after
        // with no wait.
        get<SettingsViewModel>(ViewModelScope).onEvent(SettingsEvent.About(AboutSettingsEvent.Logout { loggedOut = true }))

        assertTrue(loggedOut)
        assertFalse(standIn.tokens.containsKey(token))
        assertNull(get<TwitchUserSettingsRepository>(RepositoryScope).select())
        // The scopes are closed, then made again with new instances.
        eventually { runCatching { get<AuthViewModel>(ViewModelScope) !== auth }.getOrDefault(false) }
    }

    @Test
    fun `logout in the run that did twitch setup revokes the token with the client id setup stored`() {
        val standIn = Twitch.standIn().apply { reset() }
        // Built at start, as the window's content does, while no client id is stored.
        assertEquals(TwitchSetup, get<FirstScreenViewModel>(ViewModelScope).initialStartScreen)
        // The client id reaches storage only now, after FirstScreenViewModel was built without
        // one. Logout must still revoke the token using "client-1".
        get<TwitchSetupViewModel>(ViewModelScope).apply { updateClientId("client-1") }.save()
        // start opens the callback server on localhost:9999 that the token is sent to below.
        val auth = get<AuthViewModel>(ViewModelScope).apply { start() }
        val token = Twitch.issueToken(auth.getTwitchClientId())
        // Retried until the callback server answers, since the token can only be delivered once it
        // is up.
        eventually { runCatching { Twitch.get("http://localhost:9999/token?access_token=$token") }.isSuccess }
        val init = get<AppInitViewModel>(ViewModelScope)
        // Init has to succeed and subscribe to the five event types on standIn, so the check below
        // can show that logout removes all of them.
        eventually { init.uiState.value == AppInitUiState.Success && standIn.subscriptions.size == 5 }
        // Taken before logout closes the scopes, so the finally can still close the client.
        val client = get<TwitchClient>(TwitchScope)
        try {
            get<SettingsViewModel>(ViewModelScope).onEvent(SettingsEvent.About(AboutSettingsEvent.Logout {}))

            assertFalse(standIn.tokens.containsKey(token))
            assertTrue(standIn.subscriptions.isEmpty())
            // Lets the scopes be renewed before the next test starts the app.
            eventually { runCatching { get<AuthViewModel>(ViewModelScope) !== auth }.getOrDefault(false) }
        } finally {
            client.close()
        }
    }
}
