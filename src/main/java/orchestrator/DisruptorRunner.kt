/*
 * Runs a Windows executable bundled in the resources as a child process, after playing a two-part
 * spoken announcement. Each start method copies the executable to a temp file, reads the
 * announcement volume from the user settings, plays the clip named after the script (or first
 * argument) followed by the clip named after the duration, then launches the executable with the
 * duration in milliseconds. Clip playback does not block, so the announcement and the process
 * overlap. The caller gets back both the process and its temp file.
 */
package orchestrator

import data.AppUserSettingType
import data.repositories.AppUserSettingsRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import javax.sound.sampled.LineEvent
import kotlin.math.log10

class DisruptorRunner(
    private val appUserSettingsRepository: AppUserSettingsRepository
) {
    private val logger = KotlinLogging.logger { }

    /**
     * Duration is in seconds: 30 plays audio/30.wav and passes "30000" to the executable. Audio
     * loading happens first, so an audio error stops the launch.
     */
    fun startProcess(scriptName: String, duration: Int): RunningProcess {
        val tempExeFile = extractResourceToTempFile("/scripts/$scriptName.exe")

        // An unset volume falls back to 100, which maps to 0 dB gain.
        val audioLevel = appUserSettingsRepository
            .get(AppUserSettingType.DISRUPTOR_ANNOUCEMENT_SOUND_LEVEL)?.toFloat() ?: 100f

        AudioPlayer.playDisruptorAnnouncementBackToBack(scriptName, duration.toString(), audioLevel)

        logger.info { "Executing $scriptName for $duration seconds" }

        val process = ProcessBuilder(
            tempExeFile.absolutePath,
            (duration * 1000).toString()
        ).start()

        return RunningProcess(process, tempExeFile)
    }

    /**
     * Needs at least one argument. Only arguments[0] is used, both as the announcement clip name
     * and as the executable's third argument.
     */
    fun startProcessWithArgs(scriptName: String, duration: Int, vararg arguments: String): RunningProcess {
        val tempExeFile = extractResourceToTempFile("/scripts/$scriptName.exe")

        val audioLevel = appUserSettingsRepository
            .get(AppUserSettingType.DISRUPTOR_ANNOUCEMENT_SOUND_LEVEL)?.toFloat() ?: 100f

        AudioPlayer.playDisruptorAnnouncementBackToBack(arguments[0], duration.toString(), audioLevel)

        logger.info { "Executing $scriptName for $duration seconds" }

        val process = ProcessBuilder(
            tempExeFile.absolutePath,
            (duration * 1000).toString(),
            arguments[0]
        ).start()

        return RunningProcess(process, tempExeFile)
    }

    private fun extractResourceToTempFile(resourcePath: String): File {
        // The name is the first 15 characters of a random UUID, used as the temp file prefix with
        // the .exe extension, which Windows needs to run it.
        val tempFile = File.createTempFile(UUID.randomUUID().toString().substring(0, 15), ".exe")

        // REPLACE_EXISTING is needed because createTempFile has already made an empty file at this
        // path, and a plain copy would fail on it.
        javaClass.getResourceAsStream(resourcePath)
            ?.use { input -> Files.copy(input, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            ?: throw IllegalArgumentException("Script not found: $resourcePath")
        tempFile.setExecutable(true)

        return tempFile
    }

    /**
     * Paths here go through the class loader, so they have no leading slash, unlike the
     * "/scripts/" path used with getResourceAsStream above.
     */
    private object AudioPlayer {
        fun loadResource(resourceName: String): URL? = this.javaClass.classLoader.getResource(resourceName)

        /**
         * Plays one clip at its default gain, with no volume change.
         */
        fun playDisruptorAudio(audioName: String) {
            val audioInputStream: AudioInputStream = AudioSystem.getAudioInputStream(loadResource("audio/${audioName}.wav"))

            val clip: Clip = AudioSystem.getClip()
            clip.open(audioInputStream)
            clip.start()
        }

        /**
         * Both clips are fully opened before either plays, which is why each stream can be closed
         * right after open.
         */
        fun playDisruptorAnnouncementBackToBack(scriptName: String, durationName: String, soundLevel: Float) {
            val scriptAudioInput: AudioInputStream = AudioSystem.getAudioInputStream(loadResource("audio/${scriptName}.wav"))

            val scriptAudioClip: Clip = AudioSystem.getClip()
            scriptAudioClip.open(scriptAudioInput)
            scriptAudioInput.close()

            val durationAudioInput: AudioInputStream = AudioSystem.getAudioInputStream(loadResource("audio/${durationName}.wav"))

            val durationClip: Clip = AudioSystem.getClip()
            durationClip.open(durationAudioInput)
            durationAudioInput.close()

            setClipVolume(scriptAudioClip, soundLevel)
            setClipVolume(durationClip, soundLevel)

            // STOP fires when the clip ends or is stopped, and that chains the duration clip after
            // the script clip.
            scriptAudioClip.addLineListener { event ->
                if (event.type == LineEvent.Type.STOP) {
                    // Close the first clip
                    scriptAudioClip.close()

                    // Start the second clip
                    durationClip.start()
                }
            }

            // The duration clip is closed once it has played, as the first one is.
            durationClip.addLineListener { event ->
                if (event.type == LineEvent.Type.STOP) durationClip.close()
            }

            // Started only after both listeners are attached, so the first STOP event cannot be
            // missed.
            scriptAudioClip.start()
        }

        private fun setClipVolume(clip: Clip, audioLevel: Float) {
            val volumeControl = clip.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl

            // Convert 0–100 range to dB
            val normalizedVolume = audioLevel / 100.0f // Convert to 0.0–1.0
            // 20·log10 of the fraction: 100 gives 0 dB, 50 gives about −6.02 dB, 10 gives −20 dB.
            // A level of 0 gives negative infinity, which the clamp below turns into the control's
            // minimum. Levels above 100 give positive gain, capped at the maximum.
            val dB = (20 * log10(normalizedVolume.toDouble())).toFloat() // Convert to dB

            // Ensure dB value is within the allowed range
            volumeControl.value = dB.coerceIn(volumeControl.minimum, volumeControl.maximum)
        }
    }
}
