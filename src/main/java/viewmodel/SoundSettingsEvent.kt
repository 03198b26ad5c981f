package viewmodel

/**
 * Represents events related to sound settings in the application.
 */
sealed interface SoundSettingsEvent {
    /**
     * Represents an event triggered when the sound level is updated in the sound settings.
     *
     * This event includes the updated sound level value as a floating-point number.
     *
     * @property level The new sound level after the update, represented as a floating-point number.
     */
    data class UpdateSoundLevel(val level: Float) : SoundSettingsEvent
}
