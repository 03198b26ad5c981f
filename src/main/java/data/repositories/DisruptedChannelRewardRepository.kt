/*
 * Declares access to a channel's disrupted rewards and maps stored rows to
 * DisruptedChannelRewardModel.
 */
package data.repositories

import com.lorritor.DisruptedChannelReward
import model.DisruptedChannelRewardModel
import model.DisruptorType

interface DisruptedChannelRewardRepository {
    fun getAll(channelUserId: String): List<DisruptedChannelRewardModel>

    fun find(id: String): DisruptedChannelRewardModel?

    fun upsert(
        channelId: String,
        channelRewardId: String,
        type: DisruptorType,
        duration: Int,
    )

    fun delete(id: String)
}

/**
 * valueOf throws for any stored name that is not a DisruptorType constant, and the stored Long
 * duration is narrowed to Int.
 */
internal fun DisruptedChannelReward.toModel() = DisruptedChannelRewardModel(
    id = id,
    type = DisruptorType.valueOf(disruptor_type),
    duration = duration.toInt(),
)
