/*
 * Keeps the Client ID typed on a Twitch setup screen in a state flow and saves it. save reads that
 * state, flags a blank ID, or stores it in app settings and clears Twitch user settings.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import data.AppUserSettingType
import data.repositories.AppUserSettingsRepository
import data.repositories.TwitchUserSettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class TwitchSetupViewModel(
    private val appUserSettingsRepository: AppUserSettingsRepository,
    private val twitchUserSettingsRepository: TwitchUserSettingsRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(TwitchSetupUiState())
    val uiState: StateFlow<TwitchSetupUiState> = _uiState

    fun updateClientId(value: String) {
        _uiState.update { it.copy(clientId = value, error = null) }
    }

    fun save(): Boolean {
        // Trimming makes an all-space entry like "   " count as empty.
        val clientId = _uiState.value.clientId.trim()

        if (clientId.isEmpty()) {
            _uiState.update { it.copy(error = "Enter your Twitch Client ID") }
            return false
        }

        appUserSettingsRepository.upsert(
            AppUserSettingType.TWITCH_CLIENT_ID,
            clientId
        )
        // Reached only after a non-blank ID is stored.
        twitchUserSettingsRepository.delete()

        return true
    }
}
