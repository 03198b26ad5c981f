/*
 * Runs app start-up in viewModelScope: it initialises the Twitch client, then refreshes the stored
 * affiliate/partner flag, and publishes the result through uiState. The state starts as Loading
 * and becomes Success, or Error if any step throws. The refresh writes the flag to the settings
 * repository and re-declares the LoggedInUser in the Twitch Koin scope.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import data.repositories.TwitchUserSettingsData
import data.repositories.TwitchUserSettingsRepository
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import model.LoggedInUser
import model.TwitchUserSettingsModel
import org.koin.core.component.getScopeId
import org.koin.java.KoinJavaComponent
import service.ChannelDetailsService
import service.TwitchClientInitService
import unnamed.TwitchScope

class AppInitViewModel(
    private val twitchClientInitService: TwitchClientInitService,
    private val twitchUserSettingsRepository: TwitchUserSettingsRepository,
    private val channelDetailsService: ChannelDetailsService
) : ViewModel() {
    private val logger: KLogger = KotlinLogging.logger { }

    /**
     * Only this class can change the state; observers get the read-only view below.
     */
    private val _uiState = MutableStateFlow<AppInitUiState>(AppInitUiState.Loading)
    val uiState: StateFlow<AppInitUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            try {
                twitchClientInitService.initTwitchClient()
                // The !! throws when select returns null, and the catch turns that into Error;
                // Success is set only after both steps finish.
                checkAffiliatePartner(twitchUserSettingsRepository.select()!!)
                _uiState.value = AppInitUiState.Success
            } catch (ex: Exception) {
                logger.error(ex) { "Failed to initialize the app" }
                _uiState.value = AppInitUiState.Error
            }
        }
    }

    private fun checkAffiliatePartner(twitchUserSettings: TwitchUserSettingsModel) {
        // Null and false both trigger a lookup, so only a stored true skips the service call on
        // later starts.
        if (twitchUserSettings.affiliatePartner == null || twitchUserSettings.affiliatePartner == false) {
            val affiliatePartner = channelDetailsService.isAffiliateOrPartner(twitchUserSettings.userId)

            twitchUserSettingsRepository.update(
                TwitchUserSettingsData.Update(
                    affiliatePartner = affiliatePartner
                )
            )

            // Reads the user already in the Twitch scope so that the copy keeps every other field.
            val currentUser: LoggedInUser = KoinJavaComponent.getKoin()
                .getScope(TwitchScope.getScopeId())
                .get()
            val scope = KoinJavaComponent.getKoin()
                .getScope(TwitchScope.getScopeId())
            // Replace the scoped user so it carries the refreshed affiliate status
            scope.declare(currentUser.copy(affiliatePartner = affiliatePartner))
        }
    }
}
