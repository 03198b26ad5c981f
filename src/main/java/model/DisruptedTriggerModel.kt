/*
 * A sealed hierarchy, so an exhaustive `when` over trigger models must handle follow, sub and
 * cheer, and each variant wraps the shared base settings.
 */
package model

sealed class DisruptedTriggerModel(
  open val triggerBaseModel: DisruptedTriggerBaseModel
) {
  data class FollowModel(
    override val triggerBaseModel: DisruptedTriggerBaseModel
  ) : DisruptedTriggerModel(triggerBaseModel)

  data class SubModel(
    override val triggerBaseModel: DisruptedTriggerBaseModel
  ) : DisruptedTriggerModel(triggerBaseModel)

  /**
   * Only cheers carry a cost; minCost and maxCost default to null, and nothing here ties them to
   * cost.
   */
  data class CheerModel(
    override val triggerBaseModel: DisruptedTriggerBaseModel,
    val cost: Int?,
    val minCost: Int? = null,
    val maxCost: Int? = null
  ) : DisruptedTriggerModel(triggerBaseModel)
}
