/*
 * Backs a screen for managing channel support triggers (follow, sub, cheer) that fire disruptors
 * for the current user. UI events enter through onEvent. Some update the shared _uiState right
 * away: opening and closing the dialog, and field edits with validation. Others launch coroutines
 * that call the two repositories and then reload the trigger list. Cheer overlap checks read the
 * trigger list held in state, so they see only what the last loadTriggers call stored. Every
 * repository failure is logged and turned into a user-facing error string, which DismissError
 * clears.
 */
package viewmodel

import androidx.lifecycle.viewModelScope
import com.lorritor.CheerTriggerConfig
import com.lorritor.DisruptedTrigger
import data.ChannelSupportActionItem
import data.DisruptorItem
import data.repositories.CheerTriggerConfigRepository
import data.repositories.DisruptedTriggerRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import model.ChannelSupportAction
import model.DisruptedTriggerModel
import model.DisruptorType
import ui.common.DialogMode
import unnamed.isNotEmptyAndNotSelect
import unnamed.toLong
import viewmodel.deleteTrigger as deleteTriggerAndCloseDialog

/**
 * A cheer trigger spans two stores: the base row in disruptedTriggerRepository, and its cost
 * settings in cheerTriggerConfigRepository, keyed by the base row's id.
 */
class ChannelSupportActionsViewModel(
    internal val disruptedTriggerRepository: DisruptedTriggerRepository,
    internal val cheerTriggerConfigRepository: CheerTriggerConfigRepository,
) : AppViewModel() {

    internal val logger = KotlinLogging.logger {}

    /**
     * The option lists are computed once here. The enabled flags of the SUB and CHEER entries use
     * isAffiliateOrPartner() at that moment and are not recomputed later.
     */
    internal val _uiState = MutableStateFlow(
            ChannelSupportActionsUiState(
                    channelSupportActions = getChannelSupportActions(),
                    disruptors = getDisruptors()
            )
    )

    val uiState: StateFlow<ChannelSupportActionsUiState> = _uiState.asStateFlow()

    init {
        // The flag reflects affiliate or partner status at construction.
        _uiState.update { it.copy(isAffiliateOrPartner = isAffiliateOrPartner()) }
        // This launches a coroutine, so triggers start empty and fill in later. A cheer overlap
        // check that runs before the load finishes compares against an empty list.
        loadTriggers()
    }
    fun onEvent(event: ChannelSupportActionsEvent) {
        // Events that touch the database run in coroutines; all others update state before onEvent
        // returns. DeleteTrigger calls the imported top-level deleteTrigger under its alias,
        // passing type before id.
        when (event) {
            is ChannelSupportActionsEvent.ToggleTrigger ->
                    toggleTrigger(event.id, event.enabled)
            is ChannelSupportActionsEvent.DeleteTrigger ->
                    viewModelScope.launch { deleteTriggerAndCloseDialog(event.type, event.id) }
            is ChannelSupportActionsEvent.ShowEditDialog ->
                    showEditDialog(event.trigger)
            is ChannelSupportActionsEvent.ShowCreateDialog -> showCreateDialog()
            is ChannelSupportActionsEvent.DismissDialog -> dismissDialog()
            is ChannelSupportActionsEvent.SaveTrigger ->
                    saveTrigger(event.details)
            is ChannelSupportActionsEvent.UpdateTriggerDetails -> updateTriggerDetails(event)
            is ChannelSupportActionsEvent.LoadTriggers -> loadTriggers()
            is ChannelSupportActionsEvent.DismissError -> _uiState.update { it.copy(error = null) }
        }
    }

    /**
     * Merges a partial edit into the dialog's details. Each null field in the event keeps its
     * current value, so an event carrying one changed field leaves the rest untouched. The error
     * message and isValid are both recomputed from the merged values on every call.
     */
    private fun updateTriggerDetails(event: ChannelSupportActionsEvent.UpdateTriggerDetails) {
        _uiState.update { state ->
            val currentDetails = state.dialogState.details
            val updatedTriggerType = event.triggerType ?: currentDetails.triggerType
            val updatedIsRangeCost = event.isRangeCost ?: currentDetails.isRangeCost
            // Costs are kept as strings in state and parsed here only for the checks. Blank or
            // non-numeric input becomes null, which skips the range and overlap checks instead of
            // producing a message.
            val updatedMinCost = (event.minCost ?: currentDetails.minCost).toIntOrNull()
            val updatedMaxCost = (event.maxCost ?: currentDetails.maxCost).toIntOrNull()
            val updatedCost = (event.cost ?: currentDetails.cost).toIntOrNull()
            
            // Only the first matching branch yields a message, so a permission message hides a
            // range message. Example: CHEER with range on, min 500, max 100 gets the minimum-cost
            // message and never reaches the overlap check.
            val errorMessage = when {
                // First check permission
                (updatedTriggerType == ChannelSupportAction.CHEER.label || 
                 updatedTriggerType == ChannelSupportAction.SUB.label) && 
                !isAffiliateOrPartner() ->
                    "You must be a Twitch Affiliate or Partner to use Cheer and Sub triggers"
                
                // Then check range validation
                updatedIsRangeCost && updatedMinCost != null && updatedMaxCost != null && 
                updatedMinCost >= updatedMaxCost ->
                    "Minimum cost cannot be equal or greater than maximum cost"
                
                // Finally check trigger-specific validation
                updatedTriggerType == ChannelSupportAction.CHEER.label ->
                    if (updatedIsRangeCost && updatedMinCost != null && updatedMaxCost != null) {
                        // The raw strings are passed, not the parsed ints, because
                        // hasOverlappingCheerTrigger converts them itself with toLong.
                        val range = CheerTriggerRange(
                            id = currentDetails.id,
                            isRangeCost = updatedIsRangeCost,
                            cost = event.cost ?: currentDetails.cost,
                            minCost = event.minCost ?: currentDetails.minCost,
                            maxCost = event.maxCost ?: currentDetails.maxCost
                        )
                        // A blank id means the dialog is creating a trigger, so nothing is
                        // excluded. An existing id excludes that trigger's own stored row, so
                        // editing it does not report an overlap with itself.
                        if (hasOverlappingCheerTrigger(range, currentDetails.id.takeIf { it.isNotEmpty() }))
                            "This cost overlaps with an existing cheer trigger"
                        else null
                    } else if (!updatedIsRangeCost && updatedCost != null) {
                        // In fixed-cost mode only cost is compared. Min and max are carried along,
                        // but the overlap check ignores them because isRangeCost is false.
                        val range = CheerTriggerRange(
                            id = currentDetails.id,
                            isRangeCost = updatedIsRangeCost,
                            cost = event.cost ?: currentDetails.cost,
                            minCost = event.minCost ?: currentDetails.minCost,
                            maxCost = event.maxCost ?: currentDetails.maxCost
                        )
                        if (hasOverlappingCheerTrigger(range, currentDetails.id.takeIf { it.isNotEmpty() }))
                            "This cost overlaps with an existing cheer trigger"
                        else null
                    } else null
                
                else -> null
            }

            // The stored isRangeCost uses the same event-or-current choice as updatedIsRangeCost,
            // while the costs stay as the typed strings.
            val updatedDetails = currentDetails.copy(
                triggerType = updatedTriggerType,
                disruptorType = event.disruptorType ?: currentDetails.disruptorType,
                duration = event.duration ?: currentDetails.duration,
                cost = event.cost ?: currentDetails.cost,
                minCost = event.minCost ?: currentDetails.minCost,
                maxCost = event.maxCost ?: currentDetails.maxCost,
                isRangeCost = event.isRangeCost ?: currentDetails.isRangeCost,
                errorMessage = errorMessage
            )

            // isValid is derived from updatedDetails, which already carries errorMessage. Any
            // message found above therefore makes baseValidation false, and so isValid false.
            state.copy(
                dialogState = state.dialogState.copy(
                    details = updatedDetails,
                    isValid = validateTriggerDetails(updatedDetails)
                )
            )
        }
    }

    /**
     * Writes the converted enabled value, then reloads the whole list instead of patching state,
     * so the row shows what the repository now returns.
     */
    private fun toggleTrigger(id: Int, enabled: Boolean) {
        viewModelScope.launch {
            try {
                disruptedTriggerRepository.enable(id.toLong(), (!enabled).toLong())
                loadTriggers()
            } catch (e: Exception) {
                logger.error(e) { "Failed to toggle trigger enabled state" }
                // On failure nothing is reloaded, so the row keeps its previous displayed state
                // beside the error.
                _uiState.update { it.copy(error = "Failed to toggle trigger") }
            }
        }
    }

    private fun deleteTrigger(id: String, type: String) {
        viewModelScope.launch {
            try {
                if (type == ChannelSupportAction.CHEER.label) {
                    cheerTriggerConfigRepository.delete(id.toLong())
                }
                disruptedTriggerRepository.delete(id.toLong())
                loadTriggers()
            } catch (e: Exception) {
                logger.error(e) { "Failed to delete trigger" }
                _uiState.update { it.copy(error = "Failed to delete trigger") }
            }
        }
    }

    /**
     * Opens the edit dialog with the trigger as shown in the list and isValid true, so saving is
     * allowed before any field changes. Validation reruns only when an UpdateTriggerDetails event
     * arrives.
     */
    private fun showEditDialog(trigger: DisruptTriggerDetailsState) {
        _uiState.update {
            it.copy(
                dialogState = DialogState(
                    mode = DialogMode.EDIT,
                    details = trigger,
                    isValid = true
                )
            )
        }
    }

    /**
     * Starts from placeholder details with isValid false, so saving stays unavailable until later
     * updates make validateTriggerDetails pass.
     */
    private fun showCreateDialog() {
        _uiState.update {
            it.copy(
                dialogState = DialogState(
                    mode = DialogMode.CREATE,
                    details = createDefaultDetails(),
                    isValid = false
                )
            )
        }
    }

    /**
     * Replaces the whole dialog state, dropping details, errorMessage and isValid in favour of
     * DialogState's defaults for mode NONE.
     */
    internal fun dismissDialog() {
        _uiState.update {
            it.copy(
                dialogState = DialogState(mode = DialogMode.NONE)
            )
        }
    }

    /**
     * The mode is read when the coroutine runs, but the details saved are the ones carried by the
     * event, not those in state. Reload and dismiss run only after a successful write. On any
     * exception, including the one error() throws for NONE, the dialog stays open and an error is
     * shown.
     */
    private fun saveTrigger(details: DisruptTriggerDetailsState) {
        viewModelScope.launch {
            try {
                val state = _uiState.value
                when (state.dialogState.mode) {
                    DialogMode.CREATE -> createTrigger(details)
                    DialogMode.EDIT -> updateTrigger(details)
                    DialogMode.NONE -> error("Cannot save trigger when dialog mode is NONE")
                }
                loadTriggers()
                dismissDialog()
            } catch (e: Exception) {
                logger.error(e) { "Failed to save trigger" }
                _uiState.update { it.copy(error = "Failed to save trigger") }
            }
        }
    }

    /**
     * A new base row is built with id 0 and enabled true. Trigger and disruptor labels are mapped
     * to enum names before storage.
     */
    private suspend fun createTrigger(details: DisruptTriggerDetailsState) {
        val trigger = ChannelSupportAction.fromLabel(details.triggerType)
        val baseTrigger = DisruptedTrigger(
            id = 0,
            channel_id = userId,
            trigger_type = trigger.name,
            disruptor_type = DisruptorType.fromLabel(details.disruptorType).name,
            duration = details.duration.toLong(),
            enabled = true.toLong()
        )

        when (trigger) {
            ChannelSupportAction.FOLLOW -> disruptedTriggerRepository.insert(baseTrigger)
            ChannelSupportAction.SUB -> disruptedTriggerRepository.insert(baseTrigger)
            ChannelSupportAction.CHEER -> {
                // The cheer config needs the new base row's id, so the insert must come first; its
                // returned id becomes trigger_id.
                val rowId = disruptedTriggerRepository.insert(baseTrigger)
                // Only one pricing mode is stored. A fixed cost leaves min and max null; a range
                // stores cost 0 plus min and max. Example: range 100 to 500 stores cost 0, min
                // 100, max 500.
                cheerTriggerConfigRepository.upsert(
                    CheerTriggerConfig(
                        trigger_id = rowId,
                        cost = if (details.isRangeCost) 0 else details.cost.toLong(),
                        min_cost = if (details.isRangeCost) details.minCost.toLong() else null,
                        max_cost = if (details.isRangeCost) details.maxCost.toLong() else null
                    )
                )
            }
        }
    }

    /**
     * Rewrites the base row in full from the dialog details. That includes the id, converted from
     * its string form, and the enabled flag as it was when the dialog opened.
     */
    private suspend fun updateTrigger(details: DisruptTriggerDetailsState) {
        val trigger = ChannelSupportAction.fromLabel(details.triggerType)
        val updatedTrigger = DisruptedTrigger(
            id = details.id.toLong(),
            channel_id = userId,
            trigger_type = trigger.name,
            disruptor_type = DisruptorType.fromLabel(details.disruptorType).name,
            duration = details.duration.toLong(),
            enabled = details.enabled.toLong()
        )

        disruptedTriggerRepository.update(updatedTrigger)

        // Only cheer triggers write to the config store, and they use upsert, so the write works
        // whether or not a config row exists yet.
        if (trigger == ChannelSupportAction.CHEER) {
            cheerTriggerConfigRepository.upsert(
                CheerTriggerConfig(
                    trigger_id = details.id.toLong(),
                    cost = if (details.isRangeCost) 0 else details.cost.toLong(),
                    min_cost = if (details.isRangeCost) details.minCost.toLong() else null,
                    max_cost = if (details.isRangeCost) details.maxCost.toLong() else null
                )
            )
        }
    }

    /**
     * Converts repository models back into the string form the dialog edits. For cheer,
     * isRangeCost is true only when both minCost and maxCost are non-null, matching how range
     * configs are written on save. Null costs become empty strings.
     */
    private fun DisruptedTriggerModel.toState(): DisruptTriggerDetailsState = when (this) {
        is DisruptedTriggerModel.FollowModel, is DisruptedTriggerModel.SubModel ->
            DisruptTriggerDetailsState(
                    id = triggerBaseModel.id.toString(),
                    triggerType = triggerBaseModel.trigger.label,
                    disruptorType = triggerBaseModel.disruptor.label,
                    duration = triggerBaseModel.duration.toString(),
                    enabled = triggerBaseModel.enabled
            )
        is DisruptedTriggerModel.CheerModel ->
            DisruptTriggerDetailsState(
                    id = triggerBaseModel.id.toString(),
                    triggerType = triggerBaseModel.trigger.label,
                    disruptorType = triggerBaseModel.disruptor.label,
                    duration = triggerBaseModel.duration.toString(),
                    cost = cost?.toString() ?: "",
                    minCost = minCost?.toString() ?: "",
                    maxCost = maxCost?.toString() ?: "",
                    isRangeCost = minCost != null && maxCost != null,
                    enabled = triggerBaseModel.enabled
            )
    }

    /**
     * Replaces the whole trigger list on success; a failure keeps the previous list and sets
     * error. It runs after every successful write and is internal so other code in the module can
     * trigger a refresh.
     */
    internal fun loadTriggers() {
        viewModelScope.launch {
            try {
                val triggers = disruptedTriggerRepository.getAll(userId).map { it.toState() }
                _uiState.update { it.copy(triggers = triggers) }
            } catch (e: Exception) {
                logger.error(e) { "Failed to load triggers" }
                _uiState.update { it.copy(error = "Failed to load triggers") }
            }
        }
    }

    /**
     * Lists every ChannelSupportAction. Follow is always enabled, while sub and cheer follow
     * affiliate or partner status, the same condition that produces the permission message in
     * updateTriggerDetails.
     */
    private fun getChannelSupportActions(): List<ChannelSupportActionItem> {
        return ChannelSupportAction.entries.map { action ->
            ChannelSupportActionItem(
                    action = action,
                    enabled = when (action) {
                        ChannelSupportAction.FOLLOW -> true
                        ChannelSupportAction.SUB -> isAffiliateOrPartner()
                        ChannelSupportAction.CHEER -> isAffiliateOrPartner()
                    },
                    description = action.description
            )
        }
    }

    /**
     * The empty id marks details for a new trigger, and updateTriggerDetails passes null as
     * excludeId for it.
     */
    private fun createDefaultDetails() = DisruptTriggerDetailsState(
            id = "",
            triggerType = "Select \u2b9f",
            disruptorType = "Select \u2b9f",
            duration = "",
            cost = "",
            minCost = "",
            maxCost = "",
            isRangeCost = false,
            enabled = true
    )

    /**
     * Returns false early while no trigger type is chosen, so fromLabel below only receives a
     * chosen type.
     */
    private fun validateTriggerDetails(details: DisruptTriggerDetailsState): Boolean {
        if (!details.triggerType.isNotEmptyAndNotSelect()) return false

        val trigger = ChannelSupportAction.fromLabel(details.triggerType)
        // Every trigger type requires a type, a disruptor and a non-empty duration, plus no pending
        // error message, which is how Sub and Cheer are refused to channels that are neither
        // affiliate nor partner.
        val baseValidation = details.triggerType.isNotEmptyAndNotSelect() &&
                        details.disruptorType.isNotEmptyAndNotSelect() &&
                        details.duration.isNotEmpty() &&
                        details.errorMessage == null

        return when (trigger) {
            ChannelSupportAction.FOLLOW -> baseValidation
            ChannelSupportAction.SUB -> baseValidation
            ChannelSupportAction.CHEER -> {
                if (details.isRangeCost) {
                    val minCost = details.minCost.toIntOrNull()
                    val maxCost = details.maxCost.toIntOrNull()
                    // Example: min 100 and max 100 fail because the range must strictly increase,
                    // matching the equal-or-greater message.
                    baseValidation && minCost != null && maxCost != null && minCost < maxCost
                } else {
                    // In fixed-cost mode, cost is only checked for being non-empty here.
                    baseValidation && details.cost.isNotEmpty()
                }
            }
        }
    }

    /**
     * Every disruptor type is offered and enabled, unlike support actions, which depend on channel
     * status.
     */
    private fun getDisruptors(): List<DisruptorItem> {
        return DisruptorType.entries.map { disruptor ->
            DisruptorItem(
                    type = disruptor,
                    enabled = true,
                    description = disruptor.description
            )
        }
    }

    /**
     * The intervals are closed, so touching endpoints count as an overlap. Example: 100..200 and
     * 200..300 overlap because 200 <= 200, while 100..199 and 200..300 do not.
     */
    private fun doRangesOverlap(range1Min: Long, range1Max: Long, range2Min: Long, range2Max: Long): Boolean {
        return range1Min <= range2Max && range2Min <= range1Max
    }

    /**
     * A fixed cost is treated as the one-point range cost..cost, so both modes can be compared
     * with doRangesOverlap.
     */
    private fun hasOverlappingCheerTrigger(
        range: CheerTriggerRange,
        excludeId: String? = null
    ): Boolean {
        val currentMin = if (range.isRangeCost) range.minCost.toLong() else range.cost.toLong()
        val currentMax = if (range.isRangeCost) range.maxCost.toLong() else range.cost.toLong()

        // Compares only against triggers loaded into uiState, not the repository. Only cheer rows
        // whose id differs from excludeId count. Example: a new fixed cost of 250 against a stored
        // range 100..300 overlaps, because 250 <= 300 and 100 <= 250.
        return uiState.value.triggers.any { trigger ->
            if (trigger.triggerType == ChannelSupportAction.CHEER.label && trigger.id != excludeId) {
                // Stored triggers use the same rule as the candidate: a range uses min and max,
                // and a fixed cost uses cost at both ends.
                val existingMin = if (trigger.isRangeCost) trigger.minCost.toLong() else trigger.cost.toLong()
                val existingMax = if (trigger.isRangeCost) trigger.maxCost.toLong() else trigger.cost.toLong()
                doRangesOverlap(currentMin, currentMax, existingMin, existingMax)
            } else {
                false
            }
        }
    }
}
