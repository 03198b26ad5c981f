/*
 * Stand-in for a sound device's clip (see StandInMixerProvider): it keeps the audio it is opened
 * with, plays it silently in real time, and tells its listeners OPEN, START, STOP and CLOSE as a
 * device's clip does, STOP coming when the remaining frames have played.
 */
package stubs.sound

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.FloatControl
import javax.sound.sampled.Line
import javax.sound.sampled.LineEvent
import javax.sound.sampled.LineListener
import javax.sound.sampled.LineUnavailableException

class StandInClip : Clip {
    private val listeners = CopyOnWriteArrayList<LineListener>()
    /**
     * Setting this MASTER_GAIN only stores its value; play here is silent, so it changes nothing
     * heard, unlike a device clip, where it sets the output volume.
     */
    private val gain = object : FloatControl(Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, 0, 0f, "dB") {}
    private var format: AudioFormat? = null
    private var frames = 0
    private var position = 0
    private var startedAt = 0L
    private var playing: ScheduledFuture<*>? = null

    @Synchronized
    override fun open(stream: AudioInputStream) {
        val data = stream.readAllBytes()
        open(stream.format, data, 0, data.size)
    }

    @Synchronized
    override fun open(format: AudioFormat, data: ByteArray, offset: Int, bufferSize: Int) {
        if (this.format != null) throw IllegalStateException("Clip already open")
        if (format.frameSize <= 0) throw LineUnavailableException("Unsupported format $format")
        this.format = format
        frames = bufferSize / format.frameSize
        position = 0
        tell(LineEvent.Type.OPEN)
    }

    @Synchronized
    override fun start() {
        if (format == null || playing != null) return
        if (position >= frames) position = 0
        startedAt = System.nanoTime()
        val remainingMicros = framesToMicros(frames - position)
        playing = timer.schedule({ finish() }, remainingMicros, TimeUnit.MICROSECONDS)
        tell(LineEvent.Type.START)
    }

    @Synchronized
    private fun finish() {
        if (playing == null) return
        playing = null
        position = frames
        tell(LineEvent.Type.STOP)
    }

    @Synchronized
    override fun stop() {
        val running = playing ?: return
        running.cancel(false)
        playing = null
        position = currentPosition()
        tell(LineEvent.Type.STOP)
    }

    @Synchronized
    override fun close() {
        if (format == null) return
        playing?.cancel(false)
        playing = null
        format = null
        tell(LineEvent.Type.CLOSE)
    }

    private fun currentPosition(): Int {
        val fmt = format ?: return 0
        if (playing == null) return position
        val playedFrames = ((System.nanoTime() - startedAt) / 1_000_000_000.0 * fmt.frameRate).toInt()
        return minOf(frames, position + playedFrames)
    }

    private fun framesToMicros(count: Int): Long = format?.let { (count * 1_000_000.0 / it.frameRate).toLong() } ?: 0

    private fun tell(type: LineEvent.Type) {
        val event = LineEvent(this, type, currentPosition().toLong())
        listeners.forEach { listener -> events.execute { listener.update(event) } }
    }

    override fun getFrameLength(): Int = if (format == null) AudioSystem.NOT_SPECIFIED else frames
    override fun getMicrosecondLength(): Long = if (format == null) AudioSystem.NOT_SPECIFIED.toLong() else framesToMicros(frames)
    @Synchronized
    override fun setFramePosition(frames: Int) { position = frames.coerceIn(0, this.frames) }
    override fun setMicrosecondPosition(microseconds: Long) {
        setFramePosition(((format?.frameRate ?: 0f) * microseconds / 1_000_000.0).toInt())
    }
    /**
     * Loop points are ignored here; Clip sets them and throws IllegalArgumentException for invalid
     * ones.
     */
    override fun setLoopPoints(start: Int, end: Int) {}
    /**
     * Plays once from the current position whatever count is given, where Clip repeats the loop
     * count more times, or without end for LOOP_CONTINUOUSLY.
     */
    override fun loop(count: Int) = start()
    override fun drain() {
        while (isRunning) Thread.sleep(5)
    }
    @Synchronized
    override fun flush() { position = currentPosition() }
    override fun getBufferSize(): Int = frames * (format?.frameSize ?: 0)
    override fun available(): Int = 0
    @Synchronized
    override fun getFramePosition(): Int = currentPosition()
    override fun getLongFramePosition(): Long = framePosition.toLong()
    override fun getMicrosecondPosition(): Long = framesToMicros(framePosition)
    override fun getFormat(): AudioFormat = format ?: AudioFormat(44100f, 16, 2, true, false)
    override fun getLevel(): Float = AudioSystem.NOT_SPECIFIED.toFloat()
    @Synchronized
    override fun isRunning(): Boolean = playing != null
    override fun isActive(): Boolean = isRunning

    override fun getLineInfo(): Line.Info = DataLine.Info(Clip::class.java, format)
    override fun open() = throw IllegalArgumentException("A clip is opened with its audio")
    @Synchronized
    override fun isOpen(): Boolean = format != null
    override fun getControls(): Array<Control> = arrayOf(gain)
    override fun isControlSupported(control: Control.Type?): Boolean = control == FloatControl.Type.MASTER_GAIN
    override fun getControl(control: Control.Type?): Control =
        if (control == FloatControl.Type.MASTER_GAIN) gain else throw IllegalArgumentException("Unsupported control $control")
    override fun addLineListener(listener: LineListener) { listeners += listener }
    override fun removeLineListener(listener: LineListener) { listeners -= listener }

    private companion object {
        val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in clip timer").apply { isDaemon = true } }
        val events = Executors.newSingleThreadExecutor { Thread(it, "stand-in clip events").apply { isDaemon = true } }
    }
}
