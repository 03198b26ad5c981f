package viewmodel

/**
 * A cheer trigger's cost, either a single value or a min/max range.
 */
internal data class CheerTriggerRange(
    val id: String = "",
    val isRangeCost: Boolean,
    val cost: String = "",
    val minCost: String = "",
    val maxCost: String = ""
)
