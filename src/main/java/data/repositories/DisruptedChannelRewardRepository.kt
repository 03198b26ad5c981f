package data.repositories

import model.DisruptedChannelRewardModel
import model.DisruptorType

interface DisruptedChannelRewardRepository {
    fun getAll(channelUserId: String): List<DisruptedChannelRewardModel>

    /**
     * Returns null when no reward has this id.
     */
    fun find(id: String): DisruptedChannelRewardModel?

    fun upsert(
        channelId: String,
        channelRewardId: String,
        type: DisruptorType,
        duration: Int,
    )

    fun delete(id: String)
}
