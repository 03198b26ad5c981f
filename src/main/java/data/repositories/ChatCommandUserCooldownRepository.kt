/*
 * Contract for per-user cooldowns of individual chat commands: store one, read a user's expiry for
 * a command, or clear all cooldowns of a command.
 */
package data.repositories

import java.time.Instant
import model.ChatCommandUserCooldownModel

interface ChatCommandUserCooldownRepository {
    fun upsert(userCooldown: ChatCommandUserCooldownModel)
    fun getUserCommandCooldown(commandId: Int, userId: String): Instant?
    fun deleteCommandCooldowns(commandId: Long)
}
