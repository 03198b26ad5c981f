/*
 * Reads broadcaster status from the Helix users endpoint, using the stored OAuth token.
 */
package service

import com.github.philippheuer.credentialmanager.domain.OAuth2Credential
import com.github.twitch4j.TwitchClient

class ChannelDetailsServiceImpl(
    private val twitchClient: TwitchClient,
    private val oAuth2Credential: OAuth2Credential
) : ChannelDetailsService {
    override fun isAffiliateOrPartner(channelId: String): Boolean {
        // No IDs or logins are sent, so Helix answers for the token's owner. channelId is not part
        // of the request.
        val broadcasterType = twitchClient.helix!!.getUsers(
            oAuth2Credential.accessToken, null, null
        ).execute().users
            .firstOrNull()
            ?.broadcasterType
        // An empty user list gives null, which falls to false.
        when (broadcasterType) {
            "partner", "affiliate" -> return true
            else -> return false
        }
    }
}
