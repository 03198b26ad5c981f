/*
 * Stand-in for a sound device's mixer (see StandInMixerProvider): it hands out StandInClip lines and
 * nothing else.
 */
package stubs.sound

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer

object StandInMixer : Mixer {
    val INFO = object : Mixer.Info("Stand-in mixer", "stand-in", "Silent clips for machines without a sound card", "1") {}

    private val clipInfo = DataLine.Info(Clip::class.java, null)

    override fun getMixerInfo(): Mixer.Info = INFO
    override fun getSourceLineInfo(): Array<Line.Info> = arrayOf(clipInfo)
    override fun getTargetLineInfo(): Array<Line.Info> = emptyArray()
    override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> = if (isLineSupported(info)) arrayOf(clipInfo) else emptyArray()
    override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> = emptyArray()
    /**
     * Only the line class is checked, so any requested format or buffer size is accepted, unlike
     * JDK mixers, which match formats too.
     */
    override fun isLineSupported(info: Line.Info): Boolean = info.lineClass.isAssignableFrom(Clip::class.java)
    override fun getLine(info: Line.Info): Line =
        if (isLineSupported(info)) StandInClip() else throw IllegalArgumentException("Only clips are supported, not $info")
    override fun getMaxLines(info: Line.Info): Int = if (isLineSupported(info)) AudioSystem.NOT_SPECIFIED else 0
    /**
     * Clips handed out are never listed, though a Mixer lists its open source lines.
     */
    override fun getSourceLines(): Array<Line> = emptyArray()
    override fun getTargetLines(): Array<Line> = emptyArray()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException("No synchronization")
    override fun unsynchronize(lines: Array<out Line>?) = throw IllegalArgumentException("No synchronization")
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean): Boolean = false

    // The mixer itself is always open and has no controls.
    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    override fun open() {}
    override fun close() {}
    override fun isOpen(): Boolean = true
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?): Boolean = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No control $control")
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}
