/*
 * Checks followers and subscribers through the Twitch Helix API, using the stored OAuth
 * credential's token and treating its user id as the channel.
 */
package service

import com.github.philippheuer.credentialmanager.domain.OAuth2Credential
import com.github.twitch4j.TwitchClient

class ChatterServiceImpl(
  private val twitchClient: TwitchClient,
  private val oAuth2Credential: OAuth2Credential,
) : ChatterService {
  /**
   * Asks for the broadcaster's followers filtered to this one user. A null list or any size other
   * than one gives false, and request errors from execute() are not caught here.
   */
  override fun isFollower(userId: String): Boolean =
    twitchClient.helix.getChannelFollowers(
      oAuth2Credential.accessToken,
      oAuth2Credential.userId,
      userId,
      null,
      null
    ).execute().follows?.size == 1

  /**
   * Looks up the subscription for this one user, with the same size-equals-one rule as isFollower.
   */
  override fun isSubscriber(userId: String): Boolean =
    twitchClient.helix.getSubscriptionsByUser(
      oAuth2Credential.accessToken,
      oAuth2Credential.userId,
      mutableListOf(userId)
    ).execute().subscriptions?.size == 1
}
