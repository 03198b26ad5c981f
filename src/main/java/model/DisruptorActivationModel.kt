/*
 * Records one disruptor activation request for a channel and user, with its status and timestamps.
 */
package model

import java.time.Instant

data class DisruptorActivationModel(
  val activationId: String,
  val channelId: String,
  val userId: String,
  val username: String,
  val disruptorType: DisruptorType,
  val triggerType: AudienceInteraction,
  val status: DisruptorActivationStatus,
  val requestedAt: Instant,
  val triggeredAt: Instant? = null
)
