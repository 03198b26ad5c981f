/*
 * Pairs an existing reward's id and shared fields with its enabled flag.
 */
package service

data class TwitchChannelRewardToUpdate(
    val id: String,
    val base: TwitchChannelRewardBase,
    val enabled: Boolean
)
