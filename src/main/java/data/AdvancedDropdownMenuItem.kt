/*
 * Immutable label, enabled flag and description that the action and disruptor items convert into.
 */
package data

data class AdvancedDropdownMenuItem(
    val label: String,
    val enabled: Boolean,
    val description: String,
)
