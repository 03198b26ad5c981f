/*
 * Onboarding screen content, split into composable sections that are each stored as a property of
 * one singleton object, so a screen can invoke them in turn. Each section emits its texts and
 * buttons straight into whatever layout calls it, so the caller decides how they stack. Buttons
 * open web pages in the system browser through the AWT desktop API when clicked. The button labels
 * are separate receiver-typed lambdas, declared at the end and passed as button content.
 */
package ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.net.URI

object OnboardingSections {

    /**
     * Emits two Text nodes and no container, so it relies on the caller's layout to place them one
     * after another.
     */
    internal val welcomeText: @Composable (() -> Unit) = @Composable {
        Text("Welcome to Mess My Stream !")
        Text("Before you get started, there are three key things you need to know about using Mess My Stream to ensure a smooth and fun experience.")
    }

    internal val upgradeNotice: @Composable (() -> Unit) = @Composable {
        Text("Upgrading from a previous version of Mess My Stream ? ")
        Text("This open-source version starts fresh: your chat commands, rewards, triggers and history won't carry over.")
        Text("If you'd already set up Custom Rewards before, delete them from your Twitch Creator Dashboard first. This app can no longer manage rewards created under the previous version.")
        // The browser opens only inside onClick, so composing or recomposing this section never
        // launches it.
        OutlinedButton(onClick = {
            Desktop.getDesktop().browse(URI.create("https://dashboard.twitch.tv/"))
        }, content = openDashboardLabel)
    }

    internal val setupIntro: @Composable (() -> Unit) = @Composable {
        Text("1) Mess My Stream works with any streaming software (like OBS, XSplit, Streamlabs OBS...) as long as you're using a 'Display Capture' or 'Screen Capture' source to stream your games, rather than a 'Window Capture' or 'Game Capture' source.")
        Text("If you are not sure how to setup this source, here are videos to guide you in this process.")
        // Row places the two buttons side by side, aligned to their tops, with the spacer keeping
        // them 8 dp apart.
        Row(modifier = Modifier, verticalAlignment = Alignment.Top, content = {
            OutlinedButton(onClick = {
                Desktop.getDesktop().browse(URI.create("https://video.example/obs-setup"))
            }, content = obsLabel)
            Spacer(modifier = Modifier.width(8.dp))
            OutlinedButton(onClick = {
                Desktop.getDesktop().browse(URI.create("https://video.example/xsplit-setup"))
            }, content = xsplitLabel)
        })
    }

    /**
     * Three Text nodes and no buttons; the long paragraph depends on Text's default wrapping
     * within whatever width the caller gives it.
     */
    internal val windowedModeNote: @Composable (() -> Unit) = @Composable {
        Text("2) Mess My Stream works with any game that is running in a windowed mode.")
        Text("In the game's settings, make sure to select either 'Fullscreen Windowed,' 'Fullscreen Borderless,' or 'Windowed' mode.")
        Text("🛠 Heads-Up: Mess My Stream supports hundreds of online PC games but notes that input-manipulating disruptors, like shaking the mouse or freezing the keyboard, might trigger some games' anti-cheat systems. Be reassured, there have been no reported bans for using Mess My Stream, as these disruptors are temporary, purely for fun, and do not provide any competitive advantage. To ensure safety, users are advised to use input-related disruptors cautiously. On the other hand, disruptors that do not interact with inputs, such as screen mirroring or rotating, are completely safe to use. Mess My Stream is dedicated to transparency and aims to allow users to enjoy the app with confidence.")
    }

    /**
     * The button sits between the two texts, so it appears in that order inside the caller's
     * layout.
     */
    internal val discordFooter: @Composable (() -> Unit) = @Composable {
        Text("Feel free to join our Discord for questions, support, or to connect with a friendly community!")
        OutlinedButton(onClick = {
            Desktop.getDesktop().browse(URI.create("https://chat.example/invite"))
        }, content = discordLabel)
        Text("Thank you for choosing Mess My Stream, and have fun using it !")
    }

    // Button labels shared by the sections above
    internal val openDashboardLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Open Twitch Creator Dashboard")
    }

    /**
     * Labels take RowScope as receiver because OutlinedButton's content slot is a RowScope lambda.
     * The sections read these properties only when they run, after the object has finished
     * initializing, so declaring them below their users is fine.
     */
    internal val obsLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("OBS / Streamlabs OBS setup")
    }

    internal val xsplitLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("XSplit setup")
    }

    internal val discordLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Join the Mess My Stream Discord")
    }
}
