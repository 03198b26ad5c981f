@file:JvmName("DisruptedChannelRewardRepositoryKt")

package data.repositories

import com.lorritor.DisruptedChannelReward
import model.DisruptedChannelRewardModel
import model.DisruptorType

@Suppress("ktlint:standard:filename")
internal fun DisruptedChannelReward.toModel() = DisruptedChannelRewardModel(
    id = id,
    type = DisruptorType.valueOf(disruptor_type),
    duration = duration.toInt(),
)
