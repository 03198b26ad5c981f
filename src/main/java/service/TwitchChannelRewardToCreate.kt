/*
 * Holds the shared reward fields for a channel reward to be created.
 */
package service

data class TwitchChannelRewardToCreate(
    val base: TwitchChannelRewardBase
)
