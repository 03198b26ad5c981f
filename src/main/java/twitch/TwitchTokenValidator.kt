/*
 * Asks the Twitch identity provider for more details about a stored OAuth2 credential, and only
 * logs whether that lookup gave a result; nothing is returned or thrown.
 */
package twitch

import com.github.philippheuer.credentialmanager.domain.OAuth2Credential
import com.github.twitch4j.auth.providers.TwitchIdentityProvider
import io.github.oshai.kotlinlogging.KotlinLogging

class TwitchTokenValidator(private val tip: TwitchIdentityProvider) {

    private val logger = KotlinLogging.logger {}

    fun validateCredential(cred: OAuth2Credential) {
        logger.info { "Refreshing credentials for user ${cred.userId}" }
        val creds = tip.getAdditionalCredentialInformation(cred)

        // An empty Optional is treated as one case, whether the request failed or the token was
        // rejected.
        if (!creds.isPresent) {
            logger.warn { "Request failed or invalid token, user should try to log in again." }

        } else {
            logger.info { "Credentials refreshed successfully : user ${creds.get().userName}" }
        }
    }
}
