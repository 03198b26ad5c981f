/*
 * Labels the two audience interaction kinds for the AudienceInteraction interface.
 */
package model

enum class EngagementType(override val label: String) : AudienceInteraction  {
    CHANNEL_POINTS("Channel points"),
    CHAT("Chat")
}
