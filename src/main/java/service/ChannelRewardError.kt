/*
 * The closed set of failure kinds a channel reward operation can report.
 */
package service

sealed class ChannelRewardError {
    data object DuplicateChannelReward : ChannelRewardError()
    data object TooManyChannelRewards : ChannelRewardError()
    data object UnknownError : ChannelRewardError()
}
