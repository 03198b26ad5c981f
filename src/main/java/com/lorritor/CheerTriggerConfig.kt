/*
 * A row of CheerTriggerConfig: trigger id, cost, and two nullable cost columns.
 */
package com.lorritor

data class CheerTriggerConfig(
  val trigger_id: Long,
  val cost: Long,
  val min_cost: Long?,
  val max_cost: Long?,
)
