/*
 * Drives the app end to end: each test starts Koin on a fresh database, runs Init against
 * `standIn`, posts events through `Twitch.control`, and waits for the activations stored under the
 * broadcaster to finish. A coroutine launched in `start` collects the disruptor flow and records
 * in `finishedAt` the moment each activation reaches FINISHED. `assertFinished` then measures each
 * run from its stored `triggeredAt`. No event is sent before that collector is subscribed, and
 * `stop` cancels it before closing the client and Koin.
 */
package consumers

import com.github.twitch4j.TwitchClient
import com.lorritor.CheerTriggerConfig
import com.lorritor.DisruptedTrigger
import data.repositories.CheerTriggerConfigRepository
import data.repositories.DisruptedChannelRewardRepository
import data.repositories.DisruptedTriggerRepository
import data.repositories.DisruptorActivationRepository
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import model.AudienceInteraction
import model.ChannelSupportAction
import model.DisruptorActivationModel
import model.DisruptorActivationStatus
import model.DisruptorType
import model.EngagementType
import service.TwitchChannelRewardBase
import service.TwitchChannelRewardToCreate
import service.TwitchCustomRewardsService
import testing.Twitch
import testing.eventually
import testing.get
import testing.initApp
import testing.startApp
import testing.stopApp
import unnamed.DisruptorScope
import unnamed.RepositoryScope
import unnamed.TwitchScope

/**
 * Events sent by the stand-in over EventSub, through the consumers Init registers, to stored
 * activations.
 */
class TwitchEventsTest {
    /**
     * Shared by every test through `Twitch.standIn`, so `start` resets it rather than making a new
     * one.
     */
    private val standIn = Twitch.standIn()
    private lateinit var client: TwitchClient

    private val listening = CoroutineScope(Dispatchers.IO)
    /**
     * Keyed by `activationId`; concurrent because the collector writes on an IO thread while the
     * test thread reads it inside `eventually`.
     */
    private val finishedAt = ConcurrentHashMap<String, Instant>()

    @BeforeTest
    fun start() {
        standIn.reset()
        startApp()
        client = initApp()
        val flow = get<MutableSharedFlow<DisruptorActivationModel>>(DisruptorScope)
        listening.launch {
            flow.collect { if (it.status == DisruptorActivationStatus.FINISHED) finishedAt[it.activationId] = Instant.now() }
        }
        // Blocks until the collector listens, so no FINISHED emission can go out before it is
        // there to be recorded.
        eventually { flow.subscriptionCount.value > 0 }
    }

    @AfterTest
    fun stop() {
        listening.cancel()
        // The `isInitialized` check covers a `start` that failed before `initApp` returned.
        if (::client.isInitialized) client.close()
        stopApp()
    }

    private fun activations(): List<DisruptorActivationModel> =
        get<DisruptorActivationRepository>(RepositoryScope).getAll(standIn.broadcaster.id)

    /**
     * Waits for the user's activations to have finished, and checks each ran its program for its
     * duration and was what the trigger says.
     */
    private fun assertFinished(user: String, type: DisruptorType, trigger: AudienceInteraction, seconds: Long, count: Int = 1) {
        // Counts only the user's activations whose FINISHED emission was seen, so the wait covers
        // both the stored row and the flow. `count` is the number expected, e.g. 2 for two subs by
        // one user.
        eventually { activations().count { it.userId == user && finishedAt.containsKey(it.activationId) } == count }
        activations().filter { it.userId == user }.forEach {
            assertEquals(type to trigger, it.disruptorType to it.triggerType)
            val ran = Duration.between(it.triggeredAt, finishedAt[it.activationId])
            // Allows up to two seconds of scheduling delay: a 1-second trigger must run at least 1
            // second and under 3.
            assertTrue(ran >= Duration.ofSeconds(seconds) && ran < Duration.ofSeconds(seconds + 2), "ran $ran")
        }
    }

    /**
     * Returns the id `insert` gives back, which the cheer test uses as the key of its
     * `CheerTriggerConfig`.
     */
    private fun trigger(action: ChannelSupportAction, type: DisruptorType, duration: Long): Long =
        get<DisruptedTriggerRepository>(RepositoryScope).insert(
            DisruptedTrigger(0, standIn.broadcaster.id, action.name, type.name, duration, 1)
        )

    @Test
    fun `a redeemed reward that the app tracks launches its disruptor, an untracked one nothing`() {
        val service = get<TwitchCustomRewardsService>(TwitchScope)
        fun create(name: String) = service.createChannelCustomReward(
            TwitchChannelRewardToCreate(TwitchChannelRewardBase(name, DisruptorType.SHAKE, 1, 100, false, null, null, null))
        ).getOrNull()!!.id
        val tracked = create("Shake it")
        // Only a reward upserted here is tracked; the second reward exists on the channel with no
        // row, so its redemption must launch nothing, as the final size of 1 checks.
        get<DisruptedChannelRewardRepository>(RepositoryScope).upsert(standIn.broadcaster.id, tracked, DisruptorType.SHAKE, 1)
        val untracked = create("Made on the dashboard")

        Twitch.control("events/redemption?user_id=7&reward_id=$untracked")
        Twitch.control("events/redemption?user_id=8&reward_id=$tracked")

        assertFinished("8", DisruptorType.SHAKE, EngagementType.CHANNEL_POINTS, 1)
        assertEquals(1, activations().size)
    }

    @Test
    fun `a first follow launches a follow trigger, a repeated follow nothing`() {
        trigger(ChannelSupportAction.FOLLOW, DisruptorType.BLACKOUT, 1)

        Twitch.control("events/follow?user_id=7")
        // User 7 follows twice but only the first follow launches, so 7 ends with one activation
        // and the total is 2.
        Twitch.control("events/follow?user_id=7")
        Twitch.control("events/follow?user_id=8")

        assertFinished("8", DisruptorType.BLACKOUT, ChannelSupportAction.FOLLOW, 1)
        assertFinished("7", DisruptorType.BLACKOUT, ChannelSupportAction.FOLLOW, 1)
        assertEquals(2, activations().size)
    }

    @Test
    fun `every sub launches an enabled sub trigger, a disabled one never`() {
        val disabled = trigger(ChannelSupportAction.SUB, DisruptorType.ROTATE, 1)
        // Clears the ROTATE trigger's enabled flag. With `count = 2`, `assertFinished` also checks
        // that all of user 7's activations are MIRROR, so a disabled trigger that ran would fail
        // the test.
        get<DisruptedTriggerRepository>(RepositoryScope).enable(disabled, 0)
        trigger(ChannelSupportAction.SUB, DisruptorType.MIRROR, 2)

        Twitch.control("events/subscribe?user_id=7")
        Twitch.control("events/subscribe?user_id=7")

        assertFinished("7", DisruptorType.MIRROR, ChannelSupportAction.SUB, 2, count = 2)
    }

    @Test
    fun `a cheer launches the trigger whose cost matches or whose range holds the bits`() {
        val cheers = get<CheerTriggerConfigRepository>(RepositoryScope)
        // A cost of 100 with no range matches exactly 100 bits.
        cheers.upsert(CheerTriggerConfig(trigger(ChannelSupportAction.CHEER, DisruptorType.SHAKE, 1), 100, null, null))
        // Cost 0 with a 200 to 300 range. Traced: 150 bits matches neither trigger, so user 7 gets
        // nothing; 250 lies in the range, giving BLACKOUT for 8; 100 equals the cost, giving SHAKE
        // for 9; 2 activations in all.
        cheers.upsert(CheerTriggerConfig(trigger(ChannelSupportAction.CHEER, DisruptorType.BLACKOUT, 1), 0, 200, 300))

        Twitch.control("events/cheer?user_id=7&bits=150")
        Twitch.control("events/cheer?user_id=8&bits=250")
        Twitch.control("events/cheer?user_id=9&bits=100")

        assertFinished("8", DisruptorType.BLACKOUT, ChannelSupportAction.CHEER, 1)
        assertFinished("9", DisruptorType.SHAKE, ChannelSupportAction.CHEER, 1)
        assertEquals(2, activations().size)
    }
}
