/*
 * Each user or screen action on support triggers is one case of a sealed interface, so a handler
 * using when over it must cover every case. Cases without data are singleton objects; cases with
 * data carry what the action needs.
 */
package viewmodel

sealed interface ChannelSupportActionsEvent {
    data object LoadTriggers : ChannelSupportActionsEvent
    data class ToggleTrigger(val id: Int, val enabled: Boolean) : ChannelSupportActionsEvent
    data class DeleteTrigger(val id: String, val type: String) : ChannelSupportActionsEvent
    /**
     * Carries a whole trigger state rather than an id.
     */
    data class ShowEditDialog(val trigger: DisruptTriggerDetailsState) : ChannelSupportActionsEvent
    data object ShowCreateDialog : ChannelSupportActionsEvent
    data object DismissDialog : ChannelSupportActionsEvent
    data class SaveTrigger(val details: DisruptTriggerDetailsState) : ChannelSupportActionsEvent
    /**
     * Every field defaults to null, so a caller sets only the fields it names; all values but the
     * range flag are strings.
     */
    data class UpdateTriggerDetails(
        val triggerType: String? = null,
        val disruptorType: String? = null,
        val duration: String? = null,
        val cost: String? = null,
        val minCost: String? = null,
        val maxCost: String? = null,
        val isRangeCost: Boolean? = null
    ) : ChannelSupportActionsEvent
    data object DismissError : ChannelSupportActionsEvent
}
