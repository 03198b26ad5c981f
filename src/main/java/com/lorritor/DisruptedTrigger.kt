/*
 * Defines a record holding one DisruptedTrigger row's six column values.
 */
package com.lorritor

data class DisruptedTrigger(
  public val id: Long,
  public val channel_id: String,
  public val trigger_type: String,
  public val disruptor_type: String,
  public val duration: Long,
  public val enabled: Long,
)
