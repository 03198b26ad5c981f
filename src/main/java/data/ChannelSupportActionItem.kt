/*
 * Pairs a channel support action with an enabled flag and description, and converts them into a
 * generic dropdown menu item.
 */
package data

import model.ChannelSupportAction

data class ChannelSupportActionItem(
    val action: ChannelSupportAction,
    val enabled: Boolean,
    val description: String,
) {
    /**
     * The label comes from the action; enabled and description are copied unchanged.
     */
    fun toAdvancedDropdownMenuItem(): AdvancedDropdownMenuItem {
        return AdvancedDropdownMenuItem(
            label = this.action.label,
            enabled = this.enabled,
            description = this.description
        )
    }
}
