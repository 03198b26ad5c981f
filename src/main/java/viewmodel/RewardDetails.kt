/*
 * Immutable snapshot of one reward's form fields, mostly kept as text; the defaults describe an
 * empty new reward.
 */
package viewmodel

data class RewardDetails(
    val id: String = "",
    val name: String = "",
    val disruptorType: String = "Select ⮟",
    val cost: String = "",
    val duration: String = "",
    val enabled: Boolean = true,
    val redemptionCooldownTime: String? = null,
    val maxRedemptionPerStream: String? = null,
    val maxRedemptionsPerUserPerStream: String? = null,
    val hasLimits: Boolean = false
)
