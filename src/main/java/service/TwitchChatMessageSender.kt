/*
 * Posts chat messages as the credential's user, into the channel named after that same user.
 */
package service

import com.github.philippheuer.credentialmanager.domain.OAuth2Credential
import com.github.twitch4j.chat.TwitchChat

class TwitchChatMessageSender(
    private val twitchChat: TwitchChat,
    private val oAuth2Credential: OAuth2Credential
) {

    fun send(message: String) {
        twitchChat.sendMessage(oAuth2Credential.userName, message)
    }
}
