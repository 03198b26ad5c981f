/*
 * Manages the screen for Twitch channel rewards, each tied to a disruptor type and duration kept
 * in the repository. UI events enter through onEvent and go to private handlers, and each handler
 * reports back by replacing the single CustomRewardUiState held in _uiState. Create, update and
 * delete go to TwitchCustomRewardsService first, and only when that call succeeds are they
 * mirrored into DisruptedChannelRewardRepository under the reward id. The create/edit dialog lives
 * in the same state: showCreateDialog or showEditDialog fills it, UpdateRewardDetails and
 * ToggleLimits edit it, and SaveReward reads its mode to pick create or update, then closes it and
 * reloads the list. Failures become an error message in the state that stays until DismissError
 * clears it or another error replaces it.
 */
package viewmodel

import androidx.lifecycle.viewModelScope
import arrow.core.Either
import data.DisruptorItem
import data.repositories.DisruptedChannelRewardRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import model.DisruptorType
import service.ChannelRewardError
import service.TwitchChannelRewardBase
import service.TwitchChannelRewardToCreate
import service.TwitchChannelRewardToUpdate
import service.TwitchCustomRewardsService
import ui.common.DialogMode

class CustomRewardsViewModel(
    internal val twitchCustomRewardsService: TwitchCustomRewardsService,
    internal val disruptedChannelRewardRepository: DisruptedChannelRewardRepository
) : AppViewModel() {

    private val logger = KotlinLogging.logger {  }

    /**
     * The property initializer runs before the init block, so the flow already exists when init
     * updates it, and getDisruptors runs once per view model.
     */
    private val _uiState = MutableStateFlow(
        CustomRewardUiState(
            allowedDisruptors = getDisruptors(),
            isAffiliateOrPartner = isAffiliateOrPartner()
        )
    )
    /**
     * The read-only view is what the UI collects; only this class writes through _uiState.
     */
    val uiState: StateFlow<CustomRewardUiState> = _uiState.asStateFlow()

    init {
        // isAffiliateOrPartner is called a second time here, so the error message is set only when
        // the check fails during construction; the flag itself was already set by the initializer.
        if (!isAffiliateOrPartner()) {
            _uiState.update { it.copy(
                error = "You must be a Twitch Affiliate or Partner to use channel rewards.",
                isAffiliateOrPartner = false
            ) }
        }
    }

    /**
     * All UI input funnels through here, so no event skips the state updates its handler makes.
     */
    fun onEvent(event: CustomRewardEvent) {
        when (event) {
            is CustomRewardEvent.LoadRewards -> loadRewards()
            is CustomRewardEvent.ToggleReward -> toggleReward(event.id, event.enabled)
            is CustomRewardEvent.DeleteReward -> deleteReward(event.id)
            is CustomRewardEvent.ShowEditDialog -> showEditDialog(event.reward)
            is CustomRewardEvent.ShowCreateDialog -> showCreateDialog()
            is CustomRewardEvent.DismissDialog -> dismissDialog()
            is CustomRewardEvent.SaveReward -> saveReward(event.details)
            is CustomRewardEvent.UpdateRewardDetails -> updateRewardDetails(event)
            is CustomRewardEvent.ToggleLimits -> toggleLimits(event.enabled)
            is CustomRewardEvent.DismissError -> _uiState.update { it.copy(error = null) }
        }
    }

    private fun loadRewards() {
        // The work runs on Dispatchers.IO; the StateFlow updates are safe to make from there, so
        // the loader never blocks the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            // isLoading is set before the fetch and cleared in both the success and failure
            // branches, so a spinner cannot stay on after an exception.
            _uiState.update { it.copy(isLoading = true) }
            try {
                // The stored rewards of the channel are joined with the ones Twitch returns for
                // their ids; a stored reward that Twitch no longer has is left out.
                val rewards = RewardsLoader(this@CustomRewardsViewModel)()
                // The whole list is replaced, so rewards that were deleted or changed elsewhere
                // drop out or update on each reload.
                _uiState.update { it.copy(
                    rewards = rewards,
                    isLoading = false
                ) }
            } catch (e: Exception) {
                logger.error(e) { "Failed to load rewards" }
                _uiState.update { it.copy(
                    error = "Failed to load rewards",
                    isLoading = false
                ) }
            }
        }
    }

    fun toggleReward(id: String, enabled: Boolean) {
        viewModelScope.launch {
            try {
                // The local list changes only after this call returns without throwing, so a
                // failed toggle leaves the switch at its old value; the repository is not touched
                // because only the enabled flag changes.
                twitchCustomRewardsService.toggleChannelCustomReward(id, enabled)
                // Only the entry with a matching id is copied; if no entry matches, the list stays
                // the same and no reload is done.
                _uiState.update { state ->
                    state.copy(rewards = state.rewards.map { reward ->
                        if (reward.id == id) reward.copy(enabled = enabled) else reward
                    })
                }
            } catch (e: Exception) {
                logger.error(e) { "Failed to toggle reward" }
                _uiState.update { it.copy(error = "Failed to toggle reward") }
            }
        }
    }

    private fun deleteReward(id: String) {
        viewModelScope.launch {
            try {
                // Twitch is deleted first; if it throws, the repository row is kept and the catch
                // sets the error, so the two stores only diverge if the repository delete itself
                // fails.
                twitchCustomRewardsService.deleteChannelCustomReward(id)
                disruptedChannelRewardRepository.delete(id)
                dismissDialog()
                // loadRewards starts its own coroutine, so its failures are reported by its own
                // catch and not by the one below.
                loadRewards() // Reload the list
            } catch (e: Exception) {
                logger.error(e) { "Failed to delete reward" }
                _uiState.update { it.copy(error = "Failed to delete reward") }
            }
        }
    }

    private fun showEditDialog(reward: RewardDetails) {
        _uiState.update { state ->
            state.copy(
                dialogState = RewardDialogState(
                    mode = DialogMode.EDIT,
                    details = reward.copy(
                        hasLimits = (reward.maxRedemptionPerStream != null ||
                                reward.maxRedemptionsPerUserPerStream != null ||
                                reward.redemptionCooldownTime != null
                                )
                    )
                ).let { it.copy(
                    isSaveEnabled = it.canSave()
                ) }
            )
        }
    }

    private fun showCreateDialog() {
        _uiState.update { state ->
            state.copy(
                dialogState = RewardDialogState(
                    mode = DialogMode.CREATE,
                    details = RewardDetails()
                )
            )
        }
    }

    private fun dismissDialog() {
        // The dialog is reset to a fresh default instance, which throws away all typed details and
        // the mode.
        _uiState.update { it.copy(dialogState = RewardDialogState()) }
    }

    private fun saveReward(details: RewardDetails) {
        viewModelScope.launch {
            try {
                // The mode is read when the coroutine runs; any mode other than CREATE or EDIT
                // saves nothing but still closes the dialog and reloads.
                when (_uiState.value.dialogState.mode) {
                    DialogMode.CREATE -> createReward(details)
                    DialogMode.EDIT -> updateReward(details)
                    else -> {}
                }
                // createReward and updateReward return normally after a Left, so the dialog still
                // closes and the list reloads while the error they set stays visible. Only thrown
                // exceptions, such as NumberFormatException from a non-numeric duration or cost,
                // skip these lines and leave the dialog open.
                dismissDialog()
                loadRewards() // Reload the list
            } catch (e: Exception) {
                logger.error(e) { "Failed to save reward" }
                _uiState.update { it.copy(error = "Failed to save reward") }
            }
        }
    }

    private suspend fun createReward(details: RewardDetails) {
        // Duration and cost use toInt and throw on text like "abc", while the limit fields use
        // toIntOrNull, so a non-numeric limit is sent as null instead of failing the save.
        val result = twitchCustomRewardsService.createChannelCustomReward(
            TwitchChannelRewardToCreate(
                base = TwitchChannelRewardBase(
                    name = details.name,
                    disruptorType = DisruptorType.fromLabel(details.disruptorType),
                    duration = details.duration.toInt(),
                    cost = details.cost.toInt(),
                    hasLimits = details.hasLimits,
                    maxRedemptionsPerStream = details.maxRedemptionPerStream?.toIntOrNull(),
                    maxRedemptionPerUserPerStream = details.maxRedemptionsPerUserPerStream?.toIntOrNull(),
                    minBetweenRedemptions = details.redemptionCooldownTime?.toIntOrNull()
                )
            )
        )
        when (result) {
            is Either.Right -> {
                // A Right with a null value stores nothing; otherwise the row is keyed by the id
                // Twitch returned and by the current userId.
                result.value?.let { reward ->
                    disruptedChannelRewardRepository.upsert(
                        channelId = userId,
                        channelRewardId = reward.id,
                        type = DisruptorType.fromLabel(details.disruptorType),
                        duration = details.duration.toInt()
                    )
                }
            }

            is Either.Left -> {
                // Each error case maps to its own message, and the name is put into the duplicate
                // message so the user sees which name clashed.
                when (result.value) {
                    ChannelRewardError.DuplicateChannelReward -> {
                        _uiState.update {
                            it.copy(error = "A channel reward already exists with this name ${details.name}")
                        }
                    }

                    ChannelRewardError.TooManyChannelRewards -> {
                        _uiState.update {
                            it.copy(error = "Too many channel rewards exist. Delete a few and try again")
                        }
                    }

                    ChannelRewardError.UnknownError -> {
                        _uiState.update {
                            it.copy(error = "An error occurred when trying to create the reward")
                        }
                    }
                }
            }
        }
    }

    private suspend fun updateReward(details: RewardDetails) {
        // The id comes from the dialog details, which showEditDialog filled from the chosen
        // reward, and the enabled flag is sent along so an edit does not change it.
        val result = twitchCustomRewardsService.updateChannelCustomReward(
            TwitchChannelRewardToUpdate(
                id = details.id,
                base = TwitchChannelRewardBase(
                    name = details.name,
                    disruptorType = DisruptorType.fromLabel(details.disruptorType),
                    duration = details.duration.toInt(),
                    cost = details.cost.toInt(),
                    hasLimits = details.hasLimits,
                    maxRedemptionsPerStream = details.maxRedemptionPerStream?.toIntOrNull(),
                    maxRedemptionPerUserPerStream = details.maxRedemptionsPerUserPerStream?.toIntOrNull(),
                    minBetweenRedemptions = details.redemptionCooldownTime?.toIntOrNull()
                ),
                enabled = details.enabled
            )
        )
        when (result) {
            is Either.Right -> {
                // The upsert uses the id in the response rather than details.id, so the stored row
                // follows whatever id Twitch reports back.
                result.value?.let { reward ->
                    disruptedChannelRewardRepository.upsert(
                        channelId = userId,
                        channelRewardId = reward.id,
                        type = DisruptorType.fromLabel(details.disruptorType),
                        duration = details.duration.toInt()
                    )
                }
            }

            is Either.Left ->  {
                when (result.value) {
                    ChannelRewardError.DuplicateChannelReward -> {
                        _uiState.update {
                            it.copy(error = "A channel reward already exists with this name ${details.name}")
                        }
                    }

                    ChannelRewardError.TooManyChannelRewards -> {
                        _uiState.update {
                            it.copy(error = "Too many channel rewards exist. Delete a few and try again")
                        }
                    }

                    // Only this message differs from the create path; the other two errors share
                    // their wording.
                    ChannelRewardError.UnknownError -> {
                        _uiState.update {
                            it.copy(error = "An error occurred when trying to update the reward")
                        }
                    }
                }
            }
        }
    }

    private fun updateRewardDetails(event: CustomRewardEvent.UpdateRewardDetails) {
        _uiState.update { state ->
            val currentDetails = state.dialogState.details
            // A null field in the event means that field was not edited, so it keeps its current
            // value; a non-null field replaces it.
            val newDetails = currentDetails.copy(
                name = event.name ?: currentDetails.name,
                disruptorType = event.disruptorType ?: currentDetails.disruptorType,
                duration = event.duration ?: currentDetails.duration,
                cost = event.cost ?: currentDetails.cost,
                enabled = event.enabled ?: currentDetails.enabled,
                hasLimits = event.hasLimits ?: currentDetails.hasLimits,
                maxRedemptionPerStream = if (currentDetails.hasLimits) {
                    // Limit values are kept or replaced only when the details had hasLimits set
                    // before this event; otherwise they are stored as null whatever the event
                    // carries.
                    event.maxRedemptionPerStream ?: currentDetails.maxRedemptionPerStream
                } else null,
                maxRedemptionsPerUserPerStream = if (currentDetails.hasLimits) {
                    event.maxRedemptionsPerUserPerStream ?: currentDetails.maxRedemptionsPerUserPerStream
                } else null,
                redemptionCooldownTime = if (currentDetails.hasLimits) {
                    event.redemptionCooldownTime ?: currentDetails.redemptionCooldownTime
                } else null
            )
            // Save availability is recomputed from the updated dialog state on every edit, so it
            // always matches the latest details.
            state.copy(dialogState = state.dialogState.copy(details = newDetails).let {
                it.copy(isSaveEnabled = it.canSave())
            })
        }
    }

    /**
     * Turning limits off clears all three values. Turning them back on keeps whatever is still
     * stored, which is null after an earlier switch-off.
     */
    private fun toggleLimits(enabled: Boolean) {
        _uiState.update { state ->
            state.copy(
                dialogState = state.dialogState.copy(
                    details = state.dialogState.details.copy(
                        hasLimits = enabled,
                        maxRedemptionPerStream = if (enabled) state.dialogState.details.maxRedemptionPerStream else null,
                        maxRedemptionsPerUserPerStream = if (enabled) state.dialogState.details.maxRedemptionsPerUserPerStream else null,
                        redemptionCooldownTime = if (enabled) state.dialogState.details.redemptionCooldownTime else null
                    )
                )
            )
        }
    }

    /**
     * One item per DisruptorType entry, each enabled.
     */
    private fun getDisruptors(): List<DisruptorItem> {
        // Items follow the declaration order of DisruptorType.entries, and each takes its
        // description straight from the enum entry.
        return DisruptorType.entries.map { disruptor ->
            DisruptorItem(
                type = disruptor,
                enabled = true,
                description = disruptor.description
            )
        }
    }
}
