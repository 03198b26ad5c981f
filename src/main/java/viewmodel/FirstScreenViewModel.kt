/*
 * Picks the route the app opens on by checking stored settings in a fixed order: client id, then
 * session validity, then onboarding status, then whether init already ran. The result is computed
 * once at construction into initialStartScreen.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import data.AppUserSettingType
import data.repositories.AppUserSettingsRepository
import data.repositories.TwitchUserSettingsRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import service.AuthService
import ui.navigation.ConnectError
import ui.navigation.History
import ui.navigation.Init
import ui.navigation.Login
import ui.navigation.Onboarding
import ui.navigation.Route
import ui.navigation.TwitchSetup

class FirstScreenViewModel(
    private val authService: AuthService,
    private val appUserSettingsRepository: AppUserSettingsRepository,
    private val twitchUserSettingsRepository: TwitchUserSettingsRepository
) : ViewModel() {
    private val logger = KotlinLogging.logger {}

    fun computeStartScreen(initDone: Boolean = false): Route {
        val clientId = appUserSettingsRepository.get(AppUserSettingType.TWITCH_CLIENT_ID)
        // A missing client id leads to setup before any session check is attempted.
        if (clientId.isNullOrBlank()) {
            return TwitchSetup
        } else {
            val isSessionValid: Boolean
            val isOnboardingCompleted: Boolean;
            try {
                // No stored Twitch user counts as an invalid session, leading to Login.
                isSessionValid =
                    twitchUserSettingsRepository.select()?.let { authService.isUserSessionValid(it.accessToken) }
                        ?: false
                // toBoolean is true only for "true" ignoring case, so a missing or other value
                // means onboarding is incomplete.
                isOnboardingCompleted =
                    appUserSettingsRepository.get(AppUserSettingType.APP_ONBOARDING_COMPLETED).toBoolean()

            } catch (ex: Exception) {
                logger.error(ex) { "An error occurred while computing startScreen" }
                // Any failure in either lookup yields ConnectError instead of guessing login or
                // onboarding state.
                return ConnectError
            }
            return if (!isSessionValid) {
                Login
            } else if (!isOnboardingCompleted) {
                Onboarding
            } else if (initDone) {
                History
            } else {
                Init
            }
        }
    }

    /**
     * Initializers run in declaration order, so logger already exists if this first computation
     * fails.
     */
    val initialStartScreen = computeStartScreen()


}
