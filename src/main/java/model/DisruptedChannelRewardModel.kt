/*
 * Links a reward id to a disruptor type and an integer duration.
 */
package model

data class DisruptedChannelRewardModel(
    val id: String,
    val type: DisruptorType,
    val duration: Int,
)
