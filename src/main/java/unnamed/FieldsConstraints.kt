/*
 * Bounds for numeric form inputs and a float table width factor, as compile-time constants; note
 * the minimum time between redemptions is 0 while MIN_INT_INPUT_FIELD is 1.
 */
package unnamed

object FieldsConstraints {
    const val MAX_DISRUPTOR_DURATION_SECONDS =99
    const val MAX_BITS_COST =  10000
    const val MAX_CHANNEL_POINTS_COST = 1000000
    const val MAX_TIME_BETWEEN_REDEMPTIONS = 1440
    const val MIN_TIME_BETWEEN_REDEMPTIONS = 0
    const val MIN_INT_INPUT_FIELD = 1
    const val MAX_REDEMPTION_PER_STREAM = 60
    const val MAX_REDEMPTION_PER_USER_PER_STREAM = 60
    const val TABLE_ELEMENT_WIDTH = 1f
    const val CHAT_COMMAND_COOLDOWN_MAX_SECONDS = 9999

}
