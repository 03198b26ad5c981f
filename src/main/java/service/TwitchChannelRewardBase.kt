/*
 * Carries a channel reward's disruptor type, cost, duration and optional redemption limits as one
 * immutable value.
 */
package service

import model.DisruptorType

data class TwitchChannelRewardBase(
  val name: String,
  val disruptorType: DisruptorType,
  val duration: Int,
  val cost: Int,
  val hasLimits: Boolean,
  val maxRedemptionsPerStream: Int?,
  val maxRedemptionPerUserPerStream: Int?,
  val minBetweenRedemptions: Int?,
)
