package data.repositories

import com.lorritor.DisruptedTrigger
import model.ChannelSupportAction
import model.DisruptedTriggerBaseModel
import model.DisruptorType
import unnamed.toBoolean

/**
 * Converts stored text and Long columns to the shared base model; an unknown trigger or disruptor
 * name throws IllegalArgumentException.
 */
@Suppress("ktlint:standard:function-naming")
fun DisruptedTrigger.toTriggerBase(): DisruptedTriggerBaseModel =
    DisruptedTriggerBaseModel(
        trigger = ChannelSupportAction.valueOf(this.trigger_type),
        disruptor = DisruptorType.valueOf(this.disruptor_type),
        duration = this.duration.toInt(),
        enabled = this.enabled.toBoolean(),
        id = this.id.toInt(),
    )
