/*
 * Holds a channel's global chat command cooldown settings as read back.
 */
package data.repositories

import java.time.Instant

data class ChatCommandsSettingsModel(
    val globalCooldownDuration: Int?,
    val globalCooldownPerUser: Int?,
    val globalCooldownUntil: Instant?,
)
