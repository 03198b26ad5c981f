/*
 * Answers whether a user follows or subscribes to the channel.
 */
package service

interface ChatterService {
  fun isFollower(userId: String): Boolean

  fun isSubscriber(userId: String): Boolean
}
