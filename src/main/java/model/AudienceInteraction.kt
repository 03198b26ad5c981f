package model

/**
 * Lookup by name tries EngagementType first, so a name shared by both types resolves to
 * EngagementType.
 */
sealed interface AudienceInteraction {
    val label: String
    companion object {
        /**
         * Exception is thrown if it's not an [EngagementType] or a [ChannelSupportAction]
         */
        fun fromName(name: String): AudienceInteraction = EngagementType.entries.firstOrNull { it.name == name }?: ChannelSupportAction.entries.firstOrNull { it.name == name }!!
    }
}
