/*
 * Stores and reads a channel's chat commands through the generated disruptedChatCommandQueries.
 * Models are converted to column values on insert and update, and rows come back through toDTO.
 * Cooldown state is kept per command id: setCooldownUntil writes the end time as text, and
 * getCooldownDetails reads it back together with the configured cooldowns.
 */
package data.repositories

import com.lorritor.Database
import java.time.Instant
import model.DisruptedChatCommandModel
import unnamed.toLong

class DisruptedChatCommandRepositoryImpl(
    private val database: Database,
) : DisruptedChatCommandRepository {
    override fun getAll(channelId: String): List<DisruptedChatCommandModel> =
        database.disruptedChatCommandQueries.selectAll(channelId).executeAsList()
            .map { it.toDTO() }

    override fun insert(command: DisruptedChatCommandModel) =
        database.transactionWithResult {
            database.disruptedChatCommandQueries.insert(
                name = command.name,
                channel_id = command.channelId,
                disruptorType = command.disruptor.name,
                duration = command.duration.toLong(),
                commandCooldown = command.cooldown?.toLong(),
                userCooldown = command.userCooldown?.toLong(),
                enabled = command.enabled.toLong(),
                followersRestricted = command.followersRestricted.toLong(),
                subscribersRestricted = command.subscribersRestricted.toLong(),
            )
        }

    override fun update(command: DisruptedChatCommandModel) =
        database.disruptedChatCommandQueries.update(
            name = command.name,
            disruptorType = command.disruptor.name,
            duration = command.duration.toLong(),
            enabled = command.enabled.toLong(),
            commandCooldown = command.cooldown?.toLong(),
            userCooldown = command.userCooldown?.toLong(),
            followersRestricted = command.followersRestricted.toLong(),
            subscribersRestricted = command.subscribersRestricted.toLong(),
            id = command.id?.toLong()!!,
        )

    override fun delete(id: Long) = database.disruptedChatCommandQueries.delete(id)

    override fun enable(
        id: Long,
        enabled: Long,
    ) = database.disruptedChatCommandQueries.enable(enabled = enabled, id = id)

    override fun getCooldownDetails(id: Int): ChatCommandCooldownDetails? =
        database.disruptedChatCommandQueries.getCooldownDetails(id.toLong())
            .executeAsOneOrNull()?.let {
                ChatCommandCooldownDetails(
                    id = id,
                    cooldown = it.command_cooldown?.toInt(),
                    cooldownUntil = it.command_cooldown_until?.toInstant(),
                    userCooldown = it.user_cooldown?.toInt(),
                )
            }

    override fun setCooldownUntil(
        id: Long,
        until: Instant,
    ) = database.disruptedChatCommandQueries.setCooldownUntil(
        commandCooldownUntil = until.toString(),
        id = id,
    )

    override fun getEnabledCommand(
        channelId: String,
        name: String,
    ): DisruptedChatCommandModel? =
        database.disruptedChatCommandQueries.getEnabled(
            name = name,
            channelId = channelId,
        ).executeAsOneOrNull()?.toDTO()
}
