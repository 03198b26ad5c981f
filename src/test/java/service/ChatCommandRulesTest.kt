/*
 * Each test starts the app with Init run against `standIn`, inserts enabled one-second SHAKE chat
 * commands for the broadcaster's channel, and has viewers type them through the events/chat
 * control call. A launch is confirmed through `started`, and a refusal by the next line `standIn`
 * records in chat. The order of calls inside a test matters: each launch sets the cooldowns that
 * the refusals after it depend on.
 */
package service

import com.github.twitch4j.TwitchClient
import data.repositories.ChatCommandSettingsRepository
import data.repositories.ChatCommandsSettingsData
import data.repositories.DisruptedChatCommandRepository
import data.repositories.DisruptorActivationRepository
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import model.DisruptedChatCommandModel
import model.DisruptorActivationStatus
import model.DisruptorType
import model.EngagementType
import testing.Twitch
import testing.eventually
import testing.get
import testing.initApp
import testing.startApp
import testing.stopApp
import unnamed.RepositoryScope

/**
 * Chat commands sent by viewers through the stand-in: the rules of ChatCommandServiceImpl, their
 * refusals in chat, and the cooldowns a launch records.
 */
class ChatCommandRulesTest {
    private val standIn = Twitch.standIn()
    private val channel = standIn.broadcaster.id
    private lateinit var client: TwitchClient

    @BeforeTest
    fun start() {
        standIn.reset()
        startApp()
        client = initApp()
    }

    @AfterTest
    fun stop() {
        if (::client.isInitialized) client.close()
        stopApp()
    }

    /**
     * Commands the tests don't limit leave `cooldown` and `userCooldown` null; `followers` and
     * `subscribers` restrict who may use them.
     */
    private fun command(
        name: String,
        cooldown: Int? = null,
        userCooldown: Int? = null,
        followers: Boolean = false,
        subscribers: Boolean = false,
    ) = get<DisruptedChatCommandRepository>(RepositoryScope).insert(
        DisruptedChatCommandModel(name, channel, DisruptorType.SHAKE, 1, cooldown, null, userCooldown, true, followers, subscribers)
    )

    private fun say(user: String, text: String) = Twitch.control("events/chat?user_id=$user&user_login=viewer$user&text=$text")

    /** How many of the user's activations have started, so that their cooldowns are recorded. */
    private fun started(user: String) = get<DisruptorActivationRepository>(RepositoryScope).getAll(channel)
        .count { it.userId == user && it.status != DisruptorActivationStatus.PENDING && it.triggerType == EngagementType.CHAT }

    private fun launches(user: String, text: String, times: Int = 1) {
        say(user, text)
        // `times` counts all of the user's started chat launches, so a user's second launch passes
        // 2.
        eventually { started(user) == times }
    }

    /** The reply is sent to the broadcaster's chat; N in it stands for a number of seconds. */
    private fun refused(user: String, text: String, reply: String) {
        // Line count taken before speaking, so a reply recorded earlier is not mistaken for this
        // one.
        val before = standIn.chatLines.size
        say(user, text)
        eventually { standIn.chatLines.size > before }
        val line = standIn.chatLines.last()
        assertEquals(standIn.broadcaster.login, line["channel"])
        // The reply is matched literally except that each N becomes an unquoted `\d+`; e.g. "N
        // seconds left." matches "59 seconds left.".
        assertTrue(Regex(Regex.escape(reply).replace("N", "\\E\\d+\\Q")).matches(line["text"]!!), "${line["text"]}")
    }

    @Test
    fun `follower and subscriber only commands refuse others with a chat message`() {
        command("!follow", followers = true)
        command("!sub", subscribers = true)
        // Makes 8 a follower and 9 a subscriber; 7 is neither.
        Twitch.control("followers?user_id=8&user_login=viewer8")
        Twitch.control("subscribers?user_id=9&user_login=viewer9")

        refused("7", "!follow", "[Mess My Stream] - @viewer7 this command is restricted to followers of the channel.")
        launches("8", "!follow")
        refused("7", "!sub", "[Mess My Stream] - @viewer7 this command is restricted to subscribers of the channel.")
        launches("9", "!sub")
        // Neither refusal of user 7 started an activation.
        assertEquals(0, started("7"))
    }

    @Test
    fun `a used command refuses everyone during its cooldown, and the user during their own`() {
        command("!shared", cooldown = 60)
        command("!own", userCooldown = 60)

        launches("7", "!shared")
        // Once 7 has used !shared, its 60-second cooldown refuses user 8 as well.
        refused("8", "!shared", "[Mess My Stream] - @viewer8 this command is in cooldown : N seconds left.")

        launches("8", "!own")
        refused("8", "!own", "[Mess My Stream] - @viewer8 you can only trigger this command after N seconds.")
        // The user cooldown is per user: 8 is refused but 7 still launches, 7's second start
        // overall.
        launches("7", "!own", times = 2)
    }

    @Test
    fun `global cooldowns refuse the user's next command, then every viewer's, but never the broadcaster's`() {
        val settings = get<ChatCommandSettingsRepository>(RepositoryScope)
        // The third value sets a 60-second per-user global cooldown; the channel-wide one, the
        // second value, stays unset.
        settings.upsertCooldownDuration(ChatCommandsSettingsData.Insert(channel, null, 60))
        command("!one")
        command("!two")

        launches("7", "!one")
        refused("7", "!two", "[Mess My Stream] - @viewer7 you can only trigger a new command after N seconds.")
        launches("8", "!two")

        // The values are swapped: a 60-second channel-wide cooldown and no per-user one, so 9
        // launches and 10 is refused.
        settings.upsertCooldownDuration(ChatCommandsSettingsData.Insert(channel, 60, null))
        launches("9", "!one")
        refused("10", "!one", "[Mess My Stream] - @viewer10 commands are in global cooldown. N seconds left.")
        // The broadcaster, whose user id is the channel id, still launches during the channel-wide
        // cooldown.
        launches(channel, "!one")
    }
}
