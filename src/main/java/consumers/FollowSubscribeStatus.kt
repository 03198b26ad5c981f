/*
 * Holds follower and subscriber flags, each null when not set.
 */
package consumers

data class FollowSubscribeStatus(
    val follower: Boolean? = null,
    val subscriber: Boolean? = null
)
