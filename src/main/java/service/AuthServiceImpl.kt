/*
 * Implements session handling with the twitch4j identity provider, wrapping each raw access token
 * in an OAuth2Credential for the "twitch" provider. Logout reads the stored credential, deletes it
 * locally, then revokes it remotely.
 */
package service

import com.github.philippheuer.credentialmanager.domain.OAuth2Credential
import com.github.twitch4j.auth.providers.TwitchIdentityProvider
import data.repositories.TwitchUserSettingsRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import java.net.ConnectException

class AuthServiceImpl(
    private val twitchUserSettingsRepository: TwitchUserSettingsRepository,
    private val tip: TwitchIdentityProvider
) : AuthService {

    private val logger = KotlinLogging.logger { }

    /**
     * isCredentialValid gives an Optional. An empty result becomes a ConnectException rather than
     * false.
     */
    override fun isUserSessionValid(accessToken: String) = run {
        val result = tip.isCredentialValid(OAuth2Credential("twitch", accessToken))
        result
            .orElseThrow { ConnectException("Couldn't reach the Twitch API. Check user connection.") }
            ?: false
    }

    override fun getUserIdFromAccessToken(accessToken: String): String {
        // get() throws NoSuchElementException if no additional information came back.
        val credential = tip.getAdditionalCredentialInformation(OAuth2Credential("twitch", accessToken)).get()
        return credential.userId
    }

    override fun invalidateSession() {
        // The !! throws if no credential is stored.
        val credential = twitchUserSettingsRepository.select()!!
        val credToBeRevoked = credential.accessToken
        // The local delete comes first, so a failed revoke still logs the user out locally. The
        // failure handler deletes again in case the first delete was what failed.
        val result = runCatching {
            twitchUserSettingsRepository.delete()
            tip.revokeCredential(OAuth2Credential("twitch", credToBeRevoked))
        }
        result.onFailure { exception ->
            logger.error(exception) { "Error while logging out" }
            twitchUserSettingsRepository.delete()
        }
    }
}
