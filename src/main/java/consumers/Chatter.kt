/*
 * Identifies a chat user by id and name for eligibility checks.
 */
package consumers

data class Chatter(val userId: String, val username: String)
