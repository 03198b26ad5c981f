package consumers

/**
 * The user and channel involved in an event, kept private to this file.
 */
private data class EventDetails(val userId: String, val username: String, val channelId: String)
