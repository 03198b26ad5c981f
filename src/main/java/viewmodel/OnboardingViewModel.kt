/*
 * Records that onboarding is complete by upserting the APP_ONBOARDING_COMPLETED setting with the
 * string "TRUE" through the settings repository.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import data.AppUserSettingType
import data.repositories.AppUserSettingsRepository
import io.github.oshai.kotlinlogging.KotlinLogging

class OnboardingViewModel(private val appUserSettingsRepository: AppUserSettingsRepository) : ViewModel() {

    private val logger = KotlinLogging.logger {}

    fun markAsOnboarded() {
        appUserSettingsRepository.upsert(AppUserSettingType.APP_ONBOARDING_COMPLETED, "TRUE")
    }
}
