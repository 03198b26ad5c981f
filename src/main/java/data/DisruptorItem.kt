/*
 * Pairs a disruptor type with an enabled flag and description, and converts them into a generic
 * dropdown menu item.
 */
package data

import model.DisruptorType

data class DisruptorItem(
    val type: DisruptorType,
    val enabled: Boolean,
    val description: String
) {
    /**
     * The label comes from the disruptor type; the other two fields are copied as is.
     */
    fun toAdvancedDropdownMenuItem(): AdvancedDropdownMenuItem {
        return AdvancedDropdownMenuItem(
            label = this.type.label,
            enabled = this.enabled,
            description = this.description
        )
    }

}
