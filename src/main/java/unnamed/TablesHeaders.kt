/*
 * Holds constant table column header strings; its DURATION text differs from the form label.
 */
package unnamed

object TablesHeaders {
    const val NAME = "Name"
    const val ENABLED = "Enabled"
    const val TRIGGER = "Trigger"
    const val DISRUPTOR = "Disruptor"
    const val DURATION = "Duration (seconds)"
    const val OTHER_SETTINGS = "Other settings"
    const val LIMITS = "Limits"
    const val COMMAND = "Command"

}
