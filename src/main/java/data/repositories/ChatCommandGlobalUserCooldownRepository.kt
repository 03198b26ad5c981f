/*
 * Contract for per-user cooldowns within a channel: store one, read a user's expiry instant, or
 * clear a whole channel.
 */
package data.repositories

import java.time.Instant
import model.ChatCommandGlobalUserCooldownModel

interface ChatCommandGlobalUserCooldownRepository {
    fun upsert(userCooldown: ChatCommandGlobalUserCooldownModel)
    fun getUserCooldown(channelId: String, userId: String): Instant?
    fun deleteAll(channelId: String)
}
