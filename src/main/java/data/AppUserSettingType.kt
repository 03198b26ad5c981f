/*
 * Setting keys; the repository stores each under its constant name, so renaming a constant loses
 * values saved under the old name.
 */
package data

enum class AppUserSettingType {
    APP_ONBOARDING_COMPLETED,
    DISRUPTOR_ANNOUCEMENT_SOUND_LEVEL,
    TWITCH_CLIENT_ID
}
