/*
 * Immutable row of a disruptor activation: channel, requesting user, disruptor and trigger types,
 * status, request time, and a nullable trigger time.
 */
package com.lorritor

public data class DisruptorActivation(
  public val id: Long,
  public val channel_id: String,
  public val activation_id: String,
  public val user_id: String,
  public val username: String,
  public val disruptor_type: String,
  public val trigger_type: String,
  public val status: String,
  public val requested_at: String,
  public val triggered_at: String?,
)
