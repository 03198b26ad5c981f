/*
 * Keeps the settings screen state in a StateFlow and routes UI events to handlers that edit
 * fields, save them or run side effects. On construction it reads the chat-command cooldowns and a
 * sound level from repositories to fill that state. The cooldown fields stay as raw text until
 * save. Saving parses them to Int, writes them, and compares them with the values stored before,
 * to decide whether running cooldowns are cleared. Logout ends the session, resets the auth view
 * model, runs the callback, then closes and recreates five Koin scopes after a pause.
 */
package viewmodel

import androidx.lifecycle.viewModelScope
import data.AppUserSettingType
import data.repositories.AppUserSettingsRepository
import data.repositories.ChatCommandGlobalUserCooldownRepository
import data.repositories.ChatCommandSettingsRepository
import data.repositories.ChatCommandsSettingsData
import data.repositories.ChatCommandsSettingsModel
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.getScopeId
import org.koin.core.component.getScopeName
import org.koin.java.KoinJavaComponent
import service.AuthService
import unnamed.DisruptorScope
import unnamed.MainScope
import unnamed.RepositoryScope
import unnamed.TwitchScope
import unnamed.ViewModelScope

class SettingsViewModel(
    private val chatCommandSettingsRepository: ChatCommandSettingsRepository,
    private val globalUserCooldownRepository: ChatCommandGlobalUserCooldownRepository,
    private val authService: AuthService,
    private val appUserSettingsRepository: AppUserSettingsRepository,
) : AppViewModel() {
    private val logger = KotlinLogging.logger {}

    /**
     * Only this class writes the state; callers read it through the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        // Runs synchronously during construction, so the repository reads happen on the
        // constructing thread before any event is handled.
        loadInitialState()
    }

    /**
     * Single entry point for the UI; each event group forwards its inner event to the matching
     * handler.
     */
    fun onEvent(settingsEvent: SettingsEvent) {
        when (settingsEvent) {
            is SettingsEvent.ChatCommands -> handleChatCommandsEvent(settingsEvent.event)
            is SettingsEvent.Sound -> handleSoundEvent(settingsEvent.event)
            is SettingsEvent.About -> handleAboutEvent(settingsEvent.event)
            is SettingsEvent.Navigation -> handleNavigationEvent(settingsEvent.event)
        }
    }

    private fun handleChatCommandsEvent(event: ChatCommandSettingsEvent) {
        when (event) {
            is ChatCommandSettingsEvent.UpdateGlobalCooldown -> updateGlobalCooldown(event.seconds)
            is ChatCommandSettingsEvent.UpdateUserCooldown -> updateUserCooldown(event.seconds)
            ChatCommandSettingsEvent.SaveSettings -> saveChatCommandSettings()
        }
    }

    private fun handleSoundEvent(event: SoundSettingsEvent) {
        when (event) {
            is SoundSettingsEvent.UpdateSoundLevel -> updateSoundLevel(event.level)
        }
    }

    private fun handleAboutEvent(event: AboutSettingsEvent) {
        when (event) {
            is AboutSettingsEvent.Logout -> logout(event.onLogout)
        }
    }

    private fun handleNavigationEvent(event: NavigationEvent) {
        when (event) {
            is NavigationEvent.ChangeScreen -> changeScreen(event.screen)
        }
    }

    private fun saveChatCommandSettings() {
        viewModelScope.launch {
            // The old settings are read before the upsert so handleCooldownChanges can compare old
            // and new values; reading after it would compare new with new and never detect a
            // change.
            val currentSettings = chatCommandSettingsRepository.select(userId)
            val state = _uiState.value

            // toIntOrNull turns empty or non-numeric text into null, so "" or "abc" is stored as
            // null and "30" as 30.
            chatCommandSettingsRepository.upsertCooldownDuration(
                ChatCommandsSettingsData.Insert(
                    channelId = userId,
                    globalCooldownDuration = state.globalCooldown.toIntOrNull(),
                    globalCooldownPerUser = state.globalUserCooldown.toIntOrNull(),
                )
            )

            // Parses the same state snapshot again, so the values compared match the values just
            // written.
            handleCooldownChanges(
                newGlobalCooldown = state.globalCooldown.toIntOrNull(),
                newUserCooldown = state.globalUserCooldown.toIntOrNull(),
                settingsBeforeUpdate = currentSettings
            )
        }
    }

    private fun logout(onLogout: () -> Unit) {
        authService.invalidateSession()

        // The AuthViewModel is taken from the view-model scope before that scope is closed below,
        // and the session is invalidated before the callback runs.
        val authViewModel = KoinJavaComponent.getKoin().getScope(ViewModelScope.getScopeId()).get<AuthViewModel>()
        authViewModel.reset()

        onLogout()

        viewModelScope.launch {
            // Short pause (100 ms) before the Koin scopes are closed and recreated.
            delay(100)

            // Each scope is closed, then recreated with the same id and name, so later lookups
            // resolve objects from the fresh scopes.
            KoinJavaComponent.getKoin().getScope(MainScope.getScopeId()).close()
            KoinJavaComponent.getKoin().getScope(RepositoryScope.getScopeId()).close()
            KoinJavaComponent.getKoin().getScope(ViewModelScope.getScopeId()).close()
            KoinJavaComponent.getKoin().getScope(TwitchScope.getScopeId()).close()
            KoinJavaComponent.getKoin().getScope(DisruptorScope.getScopeId()).close()

            KoinJavaComponent.getKoin().createScope(MainScope.getScopeId(), MainScope.getScopeName())
            KoinJavaComponent.getKoin().createScope(RepositoryScope.getScopeId(), RepositoryScope.getScopeName())
            KoinJavaComponent.getKoin().createScope(ViewModelScope.getScopeId(), ViewModelScope.getScopeName())
            KoinJavaComponent.getKoin().createScope(TwitchScope.getScopeId(), TwitchScope.getScopeName())
            KoinJavaComponent.getKoin().createScope(DisruptorScope.getScopeId(), DisruptorScope.getScopeName())
        }
    }

    private fun changeScreen(screen: SettingScreen) {
        // isAnimating is set to false, the screen is swapped after 50 ms, then isAnimating is set
        // back to true: true shows the content and false hides it during the switch.
        viewModelScope.launch {
            // These are three separate emissions: a collector can see isAnimating false with the
            // old screen, then the new screen still hidden, then isAnimating true.
            _uiState.update { it.copy(isAnimating = false) }
            delay(50)
            _uiState.update { it.copy(activeScreen = screen) }
            _uiState.update { it.copy(isAnimating = true) }
        }
    }

    private fun updateGlobalCooldown(value: String) {
        // Stores the raw text unvalidated; parsing is deferred to saveChatCommandSettings.
        _uiState.update { it.copy(globalCooldown = value) }
    }

    private fun updateUserCooldown(value: String) {
        _uiState.update { it.copy(globalUserCooldown = value) }
    }

    private fun updateSoundLevel(level: Float) {
        _uiState.update { it.copy(disruptorAnnouncementSoundLevel = level) }
        // The level is saved as its string form (0.5f becomes "0.5") and is parsed back with
        // toFloat in loadInitialState.
        appUserSettingsRepository.upsert(AppUserSettingType.DISRUPTOR_ANNOUCEMENT_SOUND_LEVEL, level.toString())
    }

    private fun loadInitialState() {
        // A null result, meaning no stored settings, leaves both cooldown fields as empty strings.
        val settings = chatCommandSettingsRepository.select(userId)
        // A missing setting defaults to 100f; a stored value that is not a valid float makes
        // toFloat throw.
        val soundLevel = appUserSettingsRepository.get(AppUserSettingType.DISRUPTOR_ANNOUCEMENT_SOUND_LEVEL)?.toFloat() ?: 100f

        _uiState.update {
            it.copy(
                activeScreen = SettingScreen.CHAT_COMMANDS,
                globalCooldown = settings?.globalCooldownDuration?.toString() ?: "",
                globalUserCooldown = settings?.globalCooldownPerUser?.toString() ?: "",
                disruptorAnnouncementSoundLevel = soundLevel
            )
        }
    }

    /**
     * Resets cooldowns of various types based on updated configuration values.
     *
     * @param newGlobalCooldown The updated global cooldown duration configured by the user.
     * @param newUserCooldown The updated user-specific cooldown duration configured by the user.
     * @param settingsBeforeUpdate The configuration settings before the update, used to determine whether a change is made.
     */
    private fun handleCooldownChanges(
        newGlobalCooldown: Int?,
        newUserCooldown: Int?,
        settingsBeforeUpdate: ChatCommandsSettingsModel?
    ) {
        // && binds tighter than ||. Old 30, new 30: no reset. Old 30, new 60: reset. Old null, new
        // 60: no reset. New null: always reset.
        val shouldResetGlobalCooldown = newGlobalCooldown == null ||
                settingsBeforeUpdate?.globalCooldownDuration != null && settingsBeforeUpdate.globalCooldownDuration != newGlobalCooldown

        if (shouldResetGlobalCooldown) {
            // Setting globalCooldownUntil to now ends any running global cooldown at once.
            chatCommandSettingsRepository.update(
                ChatCommandsSettingsData.Update(
                    channelId = userId,
                    globalCooldownUntil = Instant.now()
                )
            )
        }

        // Same rule as the global case, applied to the per-user cooldown.
        val shouldResetUserCooldowns = newUserCooldown == null ||
                settingsBeforeUpdate?.globalCooldownPerUser != null && settingsBeforeUpdate.globalCooldownPerUser != newUserCooldown

        if (shouldResetUserCooldowns) {
            // Clears every stored per-user cooldown for this channel, so all users can use
            // commands again immediately.
            globalUserCooldownRepository.deleteAll(userId)
        }
    }

}
