/*
 * Builds the desktop settings screen in Compose: a left sidebar picks one of three panes (chat
 * command cooldowns, sound, about) and the pane on the right shows it. SettingsScreen reads
 * SettingsUiState from the view model and passes it down. Every user action goes back to the view
 * model's onEvent as a SettingsEvent wrapper, so the composables here hold no settings state of
 * their own. The one exception is the volume slider, which keeps its position locally while it is
 * being dragged.
 */
package ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.net.URI
import ui.components.SettingSideBarOutlinedButton
import ui.components.intInputField
import ui.components.icons.VolumeUp
import ui.components.scrollableColumn
import unnamed.FieldsConstraints
import viewmodel.AboutSettingsEvent
import viewmodel.ChatCommandSettingsEvent
import viewmodel.NavigationEvent
import viewmodel.SettingScreen
import viewmodel.SettingsEvent
import viewmodel.SettingsUiState
import viewmodel.SettingsViewModel
import viewmodel.SoundSettingsEvent

@Composable
fun SettingsScreen(settingsViewModel: SettingsViewModel, onSuccessfulLogout: () -> Unit) {
    // Collecting the state flow makes every new SettingsUiState recompose the sidebar and the
    // visible pane together.
    val uiState by settingsViewModel.uiState.collectAsState()
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The sidebar does not switch panes itself; it only sends ChangeScreen, and the new
        // activeScreen comes back through uiState.
        SettingsSidebar(uiState.activeScreen) { screen ->
            settingsViewModel.onEvent(SettingsEvent.Navigation(NavigationEvent.ChangeScreen(screen)))
        }
        // With ExitTransition.None the pane vanishes at once when isAnimating turns false, and it
        // fades and slides in when it turns true again; the view model sets this flag.
        AnimatedVisibility(
            visible = uiState.isAnimating,
            enter = fadeIn() + slideInVertically(),
            exit = ExitTransition.None,
        ) {
            SettingsContent(
                uiState = uiState,
                onSettingsEvent = remember(settingsViewModel) { settingsViewModel::onEvent },
                onSuccessfulLogout = onSuccessfulLogout
            )
        }

    }

}

@Composable
private fun SettingsContent(
    uiState: SettingsUiState,
    onSettingsEvent: (SettingsEvent) -> Unit,
    onSuccessfulLogout: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(50.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        scrollableColumn {
            // Only the pane that matches activeScreen is composed, so switching panes removes the
            // others, along with any remember state they held.
            when (uiState.activeScreen) {
                SettingScreen.CHAT_COMMANDS -> {

                    // Both cooldowns arrive as raw Strings, and they go back to the view model the
                    // same way; any parsing happens beyond this screen.
                    val globalCooldown = uiState.globalCooldown
                    val globalUserCooldown = uiState.globalUserCooldown

                    ChatCommandsSettingsScreen(
                        globalCooldown = globalCooldown,
                        globalUserCooldown = globalUserCooldown,
                        onGlobalCooldownChange = {
                            onSettingsEvent(SettingsEvent.ChatCommands(
                                ChatCommandSettingsEvent.UpdateGlobalCooldown(it)
                            ))
                        },
                        onUserCooldownChange = {
                            onSettingsEvent(SettingsEvent.ChatCommands(
                                ChatCommandSettingsEvent.UpdateUserCooldown(it)
                            ))
                        },
                        onSave = {
                            onSettingsEvent(SettingsEvent.ChatCommands(
                                ChatCommandSettingsEvent.SaveSettings
                            ))
                        }
                    )
                }

                SettingScreen.ABOUT -> {
                    AboutSettingsScreen(
                        onLogout = {
                            onSettingsEvent(SettingsEvent.About(
                                AboutSettingsEvent.Logout(onSuccessfulLogout)
                            ))
                        }
                    )
                }

                SettingScreen.SOUND -> {
                    val disruptorAnnouncementSoundLevel = uiState.disruptorAnnouncementSoundLevel
                    // A change is sent straight away, with no save step, unlike the cooldowns.
                    SoundSettingsScreen(
                        soundLevel = disruptorAnnouncementSoundLevel,
                        onSoundLevelChange = {
                            onSettingsEvent(SettingsEvent.Sound(
                                SoundSettingsEvent.UpdateSoundLevel(it)
                            ))
                        }
                    )
                }
            }
        }
    }
}

@Composable
fun SettingsSidebar(activeScreen: SettingScreen, onScreenChange: (SettingScreen) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth(0.25f)
            .drawBehind {
                // dp.value is the plain number 5, so the strip is 5 pixels wide at any screen
                // density.
                val borderWidth = 5.dp.value

                // The strip sits on the right edge at full height; at a width of 300 px it covers
                // x 295 to 300.
                drawRect(
                    color = Color.Black,
                    topLeft = Offset(
                        this.size.width - borderWidth,
                        0f
                    ),
                    size = Size(borderWidth, this.size.height)
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The three buttons differ only in title and target screen, and each one compares
        // activeScreen with its own screen to set enabled.
        SettingSideBarOutlinedButton(
            title = "Chat Commands",
            enabled = activeScreen == SettingScreen.CHAT_COMMANDS,
            onClick = { onScreenChange(SettingScreen.CHAT_COMMANDS) }
        )
        SettingSideBarOutlinedButton(
            title = "Sound",
            enabled = activeScreen == SettingScreen.SOUND,
            onClick = { onScreenChange(SettingScreen.SOUND) }
        )
        SettingSideBarOutlinedButton(
            title = "About",
            enabled = activeScreen == SettingScreen.ABOUT,
            onClick = { onScreenChange(SettingScreen.ABOUT) }
        )
    }
}

@Composable
fun ChatCommandsSettingsScreen(
    globalCooldown: String,
    globalUserCooldown: String,
    onGlobalCooldownChange: (String) -> Unit,
    onUserCooldownChange: (String) -> Unit,
    onSave: () -> Unit
) {
    // trimIndent removes the shared leading whitespace and the blank first and last lines, so the
    // text renders as one line.
    Text("""
        Chat commands cooldowns allow you to control how frequently disruptors can be triggered.
    """.trimIndent())
    Spacer(modifier = Modifier.height(16.dp))
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both fields pass the text through as a String and cap input at 9999; mandatory always
        // returns false, so no field is ever marked invalid here.
        intInputField(
            value = globalCooldown,
            onValueChange = onGlobalCooldownChange,
            label = "Global Cooldown (in seconds)",
            max = FieldsConstraints.CHAT_COMMAND_COOLDOWN_MAX_SECONDS,
            mandatory = { false },
            modifier = Modifier.testTag("globalChatCommandCooldownSetting"),
            placeHolder = "Duration in seconds between two usages of chat commands."
        )
    }
    // This field is outside the Row, so it stacks under the global cooldown field instead of
    // sitting beside it.
    intInputField(
        value = globalUserCooldown,
        onValueChange = onUserCooldownChange,
        label = "Global User Cooldown (in seconds)",
        max = FieldsConstraints.CHAT_COMMAND_COOLDOWN_MAX_SECONDS,
        mandatory = { false },
        modifier = Modifier.testTag("globalChatCommandUserCooldownSetting"),
        placeHolder = "Duration in seconds between two usages of chat commands by a user."
    )
    // onSave is passed through directly, since the button adds nothing of its own to the save.
    Button(
        onClick = onSave
    ) {
        Text("Save")
    }
}


@Composable
fun AboutSettingsScreen(onLogout : () -> Unit) {
    Text(
        text = "App version : 1.1.0",
    )
    Spacer(modifier = Modifier.height(16.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The lambda wrapper calls onLogout on every click, and the logout flow itself runs in the
        // view model.
        Button(
            onClick = { onLogout() }
        ) {
            Text("Logout")
        }
        Spacer(modifier = Modifier.width(16.dp))
        // This opens an invite link in the system's default browser through java.awt.Desktop,
        // right in the click handler.
        OutlinedButton(
            onClick = {
                Desktop.getDesktop().browse(URI.create("https://discord.gg/exampleinvite"))
            }
        ) {
            Text("Discord")
        }
    }
}

@Composable
fun SoundSettingsScreen(soundLevel: Float, onSoundLevelChange: (Float) -> Unit) {
    Spacer(modifier = Modifier.height(16.dp))
    Text("Volume of the voice announcing triggered disruptors")

    Spacer(modifier = Modifier.height(8.dp))

    // The local state is seeded from soundLevel only on first composition, because remember has no
    // key; a later soundLevel from the view model does not move the slider while this pane stays
    // composed.
    var sliderPosition by remember { mutableFloatStateOf(soundLevel) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Volume icon
        Icon(
            imageVector = VolumeUp,
            contentDescription = "Volume",
            modifier = Modifier.size(24.dp)
        )

        // During a drag only the local position changes, and the view model gets a single
        // UpdateSoundLevel when the gesture ends, through onValueChangeFinished.
        Slider(
            value = sliderPosition,
            onValueChange = { sliderPosition = it },
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp)
                .testTag("voiceVolumeSlider"),
            valueRange = 0f..100f,
            onValueChangeFinished = {
                onSoundLevelChange(sliderPosition)
            }
        )
        // toInt cuts off the fraction, so 42.7 shows as "42%"; the fixed 48 dp width stops the
        // slider from shifting as the digit count changes.
        Text(
            text = "${sliderPosition.toInt()}%",
            modifier = Modifier.width(48.dp)
        )
    }
}
