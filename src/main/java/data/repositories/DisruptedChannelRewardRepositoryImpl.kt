/*
 * Stores disrupted channel rewards keyed by the reward id and maps each read row through toModel.
 * The disruptor type is written as its enum name, which toModel turns back with valueOf.
 */
package data.repositories

import com.lorritor.Database
import model.DisruptedChannelRewardModel
import model.DisruptorType

class DisruptedChannelRewardRepositoryImpl(
    val database: Database,
) : DisruptedChannelRewardRepository {
    /**
     * Rows are selected by channel user id and each is mapped, so one bad disruptor_type value
     * makes the whole call fail.
     */
    override fun getAll(channelUserId: String): List<DisruptedChannelRewardModel> = database.disruptedChannelRewardQueries
        .selectAll(channelUserId)
        .executeAsList()
        .map { it.toModel() }

    override fun find(id: String): DisruptedChannelRewardModel? = database.disruptedChannelRewardQueries
        .select(id)
        .executeAsOneOrNull()
        ?.toModel()

    override fun upsert(
        channelId: String,
        channelRewardId: String,
        type: DisruptorType,
        duration: Int,
    ) {
        // The reward id becomes the row id, which find and delete later use as the key.
        database.disruptedChannelRewardQueries.insert(
            id = channelRewardId,
            channelId = channelId,
            disruptorType = type.name,
            duration = duration.toLong(),
        )
    }

    override fun delete(id: String) {
        database.disruptedChannelRewardQueries.delete(id)
    }
}
