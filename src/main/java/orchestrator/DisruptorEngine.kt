/*
 * Runs a disruptor activation in the background. It stores and publishes the activation, then,
 * holding a mutex, starts the disruptor process through the handler, waits for it and records the
 * outcome. Each stage is written to the repository and emitted to the shared flow, so subscribers
 * see the submitted model, then an ACTIVE copy, then a final FINISHED or ERROR copy. Each launch
 * call returns at once, but the mutex makes executions run one after another.
 */
package orchestrator

import data.repositories.DisruptorActivationRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import model.DisruptorActivationModel
import model.DisruptorActivationStatus
import model.DisruptorType

class DisruptorEngine(
    private val disruptorActivationRepository: DisruptorActivationRepository,
    private val sharedFlow: MutableSharedFlow<DisruptorActivationModel>,
    private val disruptorHandler: DisruptorHandler
) {
    private val logger = KotlinLogging.logger {}

    /**
     * Shared by every launch call on this engine. The insert and the first emit happen before the
     * lock is taken, so queued activations are already stored and visible while they wait.
     */
    private val mutex = Mutex()

    /**
     * Launches a disruptor activation and handles its execution lifecycle.
     *
     * @param disruptorActivation The activation model to be triggered
     * @param duration The duration of the disruption in seconds
     * @param engagementProcessing Function to update engagement when disruption starts
     */
    fun launch(
        disruptorActivation: DisruptorActivationModel,
        duration: Int,
        engagementProcessing: () -> Unit = {}
    ) {
        // Each call builds a new scope on the IO dispatcher and does not keep the returned Job, so
        // the caller cannot await or cancel the execution.
        CoroutineScope(Dispatchers.IO).launch {
            // Store and share activation
            disruptorActivationRepository.insert(disruptorActivation)
            sharedFlow.emit(disruptorActivation)
            mutex.withLock {
                // Initialise execution state
                val triggeredAt = Instant.now()
                val activeDisruptor = disruptorActivation.copy(
                    status = DisruptorActivationStatus.ACTIVE,
                    triggeredAt = triggeredAt
                )
                // A RANDOM request is turned into a concrete type here. That type is passed to
                // execute and postLaunch, while the stored and emitted models keep their original
                // type.
                val executedDisruptor = when (disruptorActivation.disruptorType == DisruptorType.RANDOM) {
                    true -> DisruptorType.random()
                    else -> disruptorActivation.disruptorType
                }
                var runningProcess: RunningProcess?
                var executionStatus = DisruptorActivationStatus.PENDING
                // Run the activation and retrieve its execution status & run process
                try {
                    // Launch disruption
                    runningProcess = disruptorHandler.execute(
                        disruptor = executedDisruptor,
                        duration = duration
                    )
                    // ACTIVE is set only after execute returns. If execute throws, the status goes
                    // from PENDING straight to ERROR in the catch.
                    executionStatus = DisruptorActivationStatus.ACTIVE
                    // Update engagement
                    engagementProcessing()
                    // Update activation status
                    disruptorActivationRepository.updateTriggeredAt(
                        triggeredAt = triggeredAt,
                        status = executionStatus,
                        activationId = disruptorActivation.activationId
                    )
                    sharedFlow.emit(activeDisruptor)
                    logger.info { "Sent execution update to shared flow for $activeDisruptor" }
                    // Await deactivation of process execution
                    val finished = runningProcess.process.waitFor(duration + 1L, TimeUnit.SECONDS)
                    if (!finished) {
                        // destroyForcibly does not wait for the process to exit. If exitValue is
                        // called before it ends, it throws IllegalThreadStateException, which the
                        // catch records as ERROR.
                        runningProcess.process.destroyForcibly()
                        logger.info { "Disruptor timeout, process terminated." }
                    }
                    // Clear executable
                    runningProcess.executable.delete()
                    // Log exit code
                    val exitCode = runningProcess.process.exitValue()
                    logger.info { "The process finished with ExitCode $exitCode" }
                    // Any non-zero exit code maps to ERROR, and that includes the exit code of a
                    // forcibly killed process.
                    executionStatus = if (exitCode != 0) {
                        DisruptorActivationStatus.ERROR
                    } else {
                        DisruptorActivationStatus.FINISHED
                    }
                } catch (e: Exception) {
                    // Handle execution error
                    logger.error(e) { "Failure during the execution of disruptor $executedDisruptor: ${e.message}" }
                    executionStatus = DisruptorActivationStatus.ERROR
                } finally {
                    // Clean-up if necessary
                    logger.info { "Cleanup following trigger" }
                    // The finally block runs after both the success path and the catch. The final
                    // database update and emit therefore also happen when execution failed.
                    disruptorHandler.postLaunch(executedDisruptor)
                    // Record execution status in db
                    disruptorActivationRepository.updateTriggeredAt(
                        triggeredAt = triggeredAt,
                        status = executionStatus,
                        activationId = disruptorActivation.activationId
                    )
                    // Share disruption status
                    val finishedDisruptor = activeDisruptor.copy(status = executionStatus)
                    // The final model is copied from activeDisruptor. Its triggeredAt is the time
                    // the lock was acquired, even when execution failed.
                    sharedFlow.emit(finishedDisruptor)
                    logger.info { "Sent post-execution update to shared flow for $activeDisruptor" }
                }
            }
        }
    }
}
