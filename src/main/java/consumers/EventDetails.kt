package consumers

/**
 * The user and channel involved in an event, shared by the consumers of this package.
 */
internal data class EventDetails(val userId: String, val username: String, val channelId: String)
