/*
 * Immutable holder of form field values kept as raw strings, with a flag choosing between single
 * and min/max cost.
 */
package viewmodel

data class DisruptTriggerDetailsState (
    val id: String = "",
    val triggerType: String = "Select ⮟",
    val disruptorType: String = "Select ⮟",
    val duration: String = "",
    val cost: String = "",
    val minCost: String = "",
    val maxCost: String = "",
    val isRangeCost: Boolean = false,
    val enabled: Boolean = true,
    val errorMessage: String? = null
)
