/*
 * Enumerates channel support events as audience interactions, each with a display label and
 * description.
 */
package model

enum class ChannelSupportAction(override val label: String, val description: String): AudienceInteraction {
    FOLLOW("Follow", "Triggered when a user follow your channel."),
    SUB("Subscription", "Triggered when a user subscribes to your channel."),
    CHEER("Cheer", "Triggered when a user cheer your channel with the specified bits amount.");

    companion object {
        /**
         * Matches the exact label; an unknown label throws NullPointerException via !!.
         */
        fun fromLabel(label: String): ChannelSupportAction = entries.firstOrNull { it.label == label }!!
    }
}
