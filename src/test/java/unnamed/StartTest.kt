/*
 * Checks the app's first steps on a fresh database: which screen `FirstScreenViewModel` picks,
 * what `TwitchSetupViewModel` stores or rejects, and the onboarding flag. The last test runs
 * `unnamed.MainKt` in a new JVM, with APPDATA pointed at a temporary folder whose app lock this
 * JVM already holds.
 */
package unnamed

import data.AppUserSettingType
import data.repositories.AppUserSettingsRepository
import io.github.sanyarnd.applocker.AppLocker
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import testing.get
import testing.startApp
import testing.stopApp
import ui.navigation.Login
import ui.navigation.TwitchSetup
import viewmodel.FirstScreenViewModel
import viewmodel.OnboardingViewModel
import viewmodel.TwitchSetupViewModel

class StartTest {
    @BeforeTest
    fun start() = startApp()

    @AfterTest
    fun stop() = stopApp()

    @Test
    fun `a fresh database starts on twitch setup, and on login once a client id is saved`() {
        // With no client id stored, the start screen is TwitchSetup; once one is saved, it is
        // Login.
        assertEquals(TwitchSetup, get<FirstScreenViewModel>(ViewModelScope).initialStartScreen)

        val setup = get<TwitchSetupViewModel>(ViewModelScope)
        // The surrounding spaces are trimmed on save, as the stored "client-id" shows.
        setup.updateClientId(" client-id ")
        assertTrue(setup.save())

        assertEquals("client-id", get<AppUserSettingsRepository>(RepositoryScope).get(AppUserSettingType.TWITCH_CLIENT_ID))
        assertEquals(Login, get<FirstScreenViewModel>(ViewModelScope).initialStartScreen)
    }

    @Test
    fun `a blank client id shows the error and stores nothing`() {
        val setup = get<TwitchSetupViewModel>(ViewModelScope)
        // Whitespace only counts as blank: `save` returns false, sets the error and writes no row.
        setup.updateClientId("   ")

        assertFalse(setup.save())

        assertEquals("Enter your Twitch Client ID", setup.uiState.value.error)
        assertNull(get<AppUserSettingsRepository>(RepositoryScope).get(AppUserSettingType.TWITCH_CLIENT_ID))
    }

    @Test
    fun `the last onboarding page stores the onboarding flag`() {
        get<OnboardingViewModel>(ViewModelScope).markAsOnboarded()

        val stored = get<AppUserSettingsRepository>(RepositoryScope).get(AppUserSettingType.APP_ONBOARDING_COMPLETED)
        // The flag is stored as a string; `toBoolean` gives false for null, so a missing row fails
        // the test.
        assertTrue(stored.toBoolean())
    }

    @Test
    fun `a second start exits at once with status 0 while the app lock is held`() {
        val appData = Files.createTempDirectory("second-start")
        // Takes the lock under the folder passed below as APPDATA, and holds it while the child
        // process starts.
        AppLocker.create("lockID").setPath(appData.resolve("Mess My Stream Open Source")).build().lock()

        // Runs the same java executable with this JVM's classpath.
        val process = ProcessBuilder(
            ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"), "unnamed.MainKt"
        ).apply { environment()["APPDATA"] = appData.toString() }.inheritIO().start()

        // The child must exit within 30 seconds, and with status 0.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS))
        assertEquals(0, process.exitValue())
        // The lock is checked before the data folders are made.
        assertFalse(Files.exists(appData.resolve("Mess My Stream Open Source/data")))
    }
}
