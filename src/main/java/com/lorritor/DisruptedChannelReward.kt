/*
 * A row of DisruptedChannelReward: reward and channel ids, disruptor type and duration.
 */
package com.lorritor

data class DisruptedChannelReward(
  val id: String,
  val channel_id: String,
  val disruptor_type: String,
  val duration: Long,
)
