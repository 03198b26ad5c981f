/*
 * Holds constant label strings for form fields, from trigger and disruptor choice to cooldowns and
 * redemption limits.
 */
package unnamed

object FieldsLabels {
    const val CHANNEL_POINTS_COST = "Channel points cost"
    /**
     * Must stay identical to the literal that isNotEmptyAndNotSelect in Util treats as an unchosen
     * value.
     */
    const val SELECT = "Select ⮟"
    const val TRIGGER_TYPE = "Trigger Type :"

    const val DISRUPTOR_TYPE = "Disruptor :"
    const val DURATION = "Duration (from 1 to 99 seconds)"
    const val BITS_COST = "Bits Cost"
    const val REWARD_NAME = "Reward Name"

    const val COOLDOWN_LIMITS = "Cooldowns and limits"
    const val TIME_BETWEEN_REDEMPTIONS = "Time between redemptions in minutes"
    const val MAX_REDEMPTION_STREAM = "Max redemptions per stream"
    const val MAX_REDEMPTION_USER_STREAM = "Max redemptions per user per stream"
}
