/*
 * Stand-in for a sound device: these machines have no sound card, so AudioSystem.getClip() finds no
 * line. This provider (registered in META-INF/services) offers one mixer whose clips honour
 * open/start/stop/close and MASTER_GAIN, and report STOP once the clip's length has played, without
 * making a sound. It is on the classpath of the tests and of the README's start command only.
 */
package stubs.sound

import javax.sound.sampled.Mixer
import javax.sound.sampled.spi.MixerProvider

class StandInMixerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(StandInMixer.INFO)

    override fun getMixer(info: Mixer.Info?): Mixer =
        if (info == null || info == StandInMixer.INFO) StandInMixer else throw IllegalArgumentException("Unknown mixer $info")
}
