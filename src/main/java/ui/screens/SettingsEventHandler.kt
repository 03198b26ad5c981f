package ui.screens

import viewmodel.SettingsEvent
import viewmodel.SettingsViewModel

// Forwards settings events to the view model
private class SettingsEventHandler(
    private val viewModel: SettingsViewModel
) : (SettingsEvent) -> Unit {
    /**
     * Lets an instance be passed wherever a SettingsEvent callback is expected, each event going
     * straight to the view model.
     */
    override fun invoke(event: SettingsEvent) {
        viewModel.onEvent(event)
    }
}
