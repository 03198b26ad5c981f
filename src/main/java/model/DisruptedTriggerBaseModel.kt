/*
 * Bundles the settings that each DisruptedTriggerModel variant wraps; id defaults to null.
 */
package model

data class DisruptedTriggerBaseModel(
  val trigger: ChannelSupportAction,
  val disruptor: DisruptorType,
  val duration: Int,
  val enabled: Boolean,
  val id: Int? = null
)
