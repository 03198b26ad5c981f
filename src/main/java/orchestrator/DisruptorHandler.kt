package orchestrator

import java.util.Locale
import model.DisruptorType

/**
 * Maps a disruptor type to the runner call that starts its process.
 */
class DisruptorHandler(private val scriptExecutor: DisruptorRunner) {
    fun execute(disruptor: DisruptorType, duration: Int): RunningProcess {
        val runningProcess = when (disruptor) {
            // These visual effects share one "overlay" program, with the effect name passed as an
            // argument.
            DisruptorType.PIXELATE, DisruptorType.MIRROR, DisruptorType.HALF_VERTICAL_MIRROR,
            DisruptorType.HALF_HORIZONTAL_MIRROR, DisruptorType.ROTATE -> {
                scriptExecutor.startProcessWithArgs(
                    "overlay", duration, disruptor.name.lowercase(Locale.ROOT)
                )
            }
            else -> {
                // Any other type starts a program named after the lowercased enum name. The name
                // does not follow the JVM default locale, so it matches the bundled files.
                val runningProcess = scriptExecutor.startProcess(disruptor.name.lowercase(Locale.ROOT), duration)
                during(disruptor)
                runningProcess
            }
        }
        return runningProcess
    }
    private fun during(disruptor: DisruptorType) {}
    fun postLaunch(disruptor: DisruptorType) {}
}
