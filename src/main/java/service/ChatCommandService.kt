/*
 * Contract for chat commands: looking up an enabled command, checking chatter eligibility, and
 * updating cooldowns.
 */
package service

import consumers.Chatter
import model.DisruptedChatCommandModel

interface ChatCommandService {
    fun isUserEligibleForTrigger(
        chatter: Chatter,
        chatCommand: DisruptedChatCommandModel
    ): Boolean

    fun updateChatCommandCooldowns(chatterUserId: String, channelId: String, chatCommandId: Int)

    /**
     * Null means the channel has no enabled command matching this text.
     */
    fun getEnabledCommand(channelId: String, command: String): DisruptedChatCommandModel?
}
