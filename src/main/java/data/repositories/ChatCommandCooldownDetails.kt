/*
 * Holds a command id with its optional cooldowns and optional cooldown expiry instant.
 */
package data.repositories

import java.time.Instant

data class ChatCommandCooldownDetails(
    val id: Int,
    val cooldown: Int?,
    val cooldownUntil: Instant?,
    val userCooldown: Int?
)
