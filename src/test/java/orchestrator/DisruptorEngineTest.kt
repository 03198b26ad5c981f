/*
 * Calls `DisruptorEngine.launch` directly and follows one activation through the statuses it emits
 * on the disruptor flow and the row stored under channel 1234. `start` subscribes a collector that
 * appends every emission to `emitted`, and waits until it listens so the first PENDING is not
 * missed. The engine's program for an activation runs as a child process of this JVM, which the
 * error test kills to force a non-zero exit.
 */
package orchestrator

import data.repositories.DisruptorActivationRepository
import data.repositories.TwitchUserSettingsData
import data.repositories.TwitchUserSettingsRepository
import java.time.Duration
import java.time.Instant
import java.util.Collections
import java.util.UUID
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
import model.DisruptorActivationModel
import model.DisruptorActivationStatus
import model.DisruptorActivationStatus.ACTIVE
import model.DisruptorActivationStatus.ERROR
import model.DisruptorActivationStatus.FINISHED
import model.DisruptorActivationStatus.PENDING
import model.DisruptorType
import model.EngagementType
import testing.eventually
import testing.get
import testing.startApp
import testing.stopApp
import unnamed.DisruptorScope
import unnamed.RepositoryScope
import unnamed.ViewModelScope
import viewmodel.HistoryViewModel

class DisruptorEngineTest {
    private val listening = CoroutineScope(Dispatchers.IO)
    /**
     * Synchronized because the collector appends on an IO thread while assertions read on the test
     * thread.
     */
    private val emitted = Collections.synchronizedList(mutableListOf<DisruptorActivationModel>())

    @BeforeTest
    fun start() {
        startApp()
        val flow = get<MutableSharedFlow<DisruptorActivationModel>>(DisruptorScope)
        listening.launch { flow.collect { emitted += it } }
        eventually { flow.subscriptionCount.value > 0 }
    }

    @AfterTest
    fun stop() {
        listening.cancel()
        stopApp()
    }

    /**
     * A random id per call keeps activations apart in the shared table; channel 1234 is where
     * `stored` looks them up.
     */
    private fun activation(type: DisruptorType) = DisruptorActivationModel(
        UUID.randomUUID().toString(), "1234", "42", "viewer", type, EngagementType.CHAT, PENDING, Instant.now()
    )

    private fun stored(activationId: String) = get<DisruptorActivationRepository>(RepositoryScope)
        .getAll("1234").singleOrNull { it.activationId == activationId }

    @Test
    fun `an activation runs its program for its duration and ends finished`() {
        val activation = activation(DisruptorType.SHAKE)
        var engaged = false

        // One-second duration; the lambda passed to `launch` sets `engaged`, which is checked once
        // the activation has finished.
        get<DisruptorEngine>(DisruptorScope).launch(activation, 1) { engaged = true }

        eventually { stored(activation.activationId)?.status == FINISHED }
        assertEquals(listOf(PENDING, ACTIVE, FINISHED), emitted.map { it.status })
        assertTrue(engaged)
        val triggeredAt = stored(activation.activationId)!!.triggeredAt!!
        // At FINISHED, `triggeredAt` is at least a second old, showing the program ran for its
        // full duration.
        assertTrue(Duration.between(triggeredAt, Instant.now()) >= Duration.ofSeconds(1))
    }

    @Test
    fun `an activation ends in error when its program exits non-zero`() {
        val activation = activation(DisruptorType.PIXELATE)

        // A 10-second duration keeps the program running until the test kills it.
        get<DisruptorEngine>(DisruptorScope).launch(activation, 10)
        eventually { emitted.any { it.status == ACTIVE } }
        // Destroys every child process of this JVM, so the program exits non-zero and the
        // activation ends in ERROR.
        ProcessHandle.current().children().forEach { it.destroy() }

        eventually { stored(activation.activationId)?.status == ERROR }
        assertEquals(listOf(PENDING, ACTIVE, ERROR), emitted.map { it.status })
    }

    @Test
    fun `history shows a row's status change from the flow`() {
        // Stores a session for channel 1234, the channel every activation in this class uses.
        get<TwitchUserSettingsRepository>(RepositoryScope).upsert(TwitchUserSettingsData.Insert("token", "1234"))
        val history = get<HistoryViewModel>(ViewModelScope)
        val flow = get<MutableSharedFlow<DisruptorActivationModel>>(DisruptorScope)
        // Above 1 means the view model's collector has joined this class's own, so the history
        // sees every emission that follows.
        eventually { flow.subscriptionCount.value > 1 }
        val activation = activation(DisruptorType.BLACKOUT)

        get<DisruptorEngine>(DisruptorScope).launch(activation, 1)

        eventually { history.disruptorActivations.value[activation.activationId]?.statusState == ACTIVE.name }
        eventually { history.disruptorActivations.value[activation.activationId]?.statusState == FINISHED.name }
        assertEquals("Instant", history.disruptorActivations.value[activation.activationId]?.triggeredAtState)
    }
}
