/*
 * Holds the inputs for creating and for partly changing a channel's chat command cooldown
 * settings.
 */
package data.repositories

import java.time.Instant

sealed class ChatCommandsSettingsData {
    data class Insert(
        val channelId: String,
        val globalCooldownDuration: Int?,
        val globalCooldownPerUser: Int?,
    )

    /**
     * Every field except channelId defaults to null, so callers set only what they change.
     */
    data class Update(
        val channelId: String,
        val globalCooldownDuration: Int? = null,
        val globalCooldownPerUser: Int? = null,
        val globalCooldownUntil: Instant? = null,
    )
}
