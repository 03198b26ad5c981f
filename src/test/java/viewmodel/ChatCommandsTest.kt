/*
 * Drives `ChatCommandsViewModel` through `onEvent` as the tab would, then checks both its
 * `uiState` and the rows the repository holds for channel 1234. `open` starts the app and stores
 * an affiliate session before the view model is fetched, so the view model works on that channel
 * from the start. The `save` extension requires a valid dialog, sends its details and waits for
 * the dialog to close. List updates arrive asynchronously, so each change is followed by
 * `eventually`.
 */
package viewmodel

import data.repositories.ChatCommandUserCooldownRepository
import data.repositories.DisruptedChatCommandRepository
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import model.ChatCommandUserCooldownModel
import testing.eventually
import testing.get
import testing.startApp
import testing.stopApp
import testing.storeSession
import ui.common.DialogMode
import unnamed.RepositoryScope
import unnamed.ViewModelScope

/** The Chat Commands tab's view model on a real database. */
class ChatCommandsTest {
    private fun open(): ChatCommandsViewModel {
        startApp()
        storeSession("1234", affiliate = true)
        return get(ViewModelScope)
    }

    @AfterTest
    fun stop() = stopApp()

    private fun stored() = get<DisruptedChatCommandRepository>(RepositoryScope).getAll("1234")

    private fun ChatCommandsViewModel.save() {
        // On failure, the message shows the whole dialog state.
        assertTrue(uiState.value.dialogState.isValid, "${uiState.value.dialogState}")
        onEvent(ChatCommandsEvent.SaveCommand(uiState.value.dialogState.details))
        eventually { uiState.value.dialogState.mode == DialogMode.NONE }
    }

    @Test
    fun `a command is created, edited, toggled and deleted with its cooldowns`() {
        val commands = open()

        commands.onEvent(ChatCommandsEvent.ShowCreateDialog)
        commands.onEvent(ChatCommandsEvent.UpdateCommandDetails(name = "!shake", disruptorType = "Shake", duration = "10"))
        // Limits are switched on before the cooldown and restriction fields are set, and the
        // stored row then carries those values.
        commands.onEvent(ChatCommandsEvent.ToggleLimits(true))
        commands.onEvent(ChatCommandsEvent.UpdateCommandDetails(cooldown = "30", userCooldown = "60", followersRestricted = true))
        commands.save()
        eventually { commands.uiState.value.commands.size == 1 }
        val created = stored().single()
        // In order: name, duration, cooldown, user cooldown, followers only, subscribers only.
        assertEquals(listOf("!shake", 10, 30, 60, true, false), listOf(created.name, created.duration, created.cooldown, created.userCooldown, created.followersRestricted, created.subscribersRestricted))
        // The summary puts the restriction and each cooldown on its own line, each ending in a
        // newline.
        assertEquals("Followers restricted\nCooldown : 30 seconds\nUser cooldown : 60 seconds\n", commands.uiState.value.commands.single().summary)

        val shown = commands.uiState.value.commands.single()
        // Gives user 42 a running cooldown on this command, so the edit's effect on it can be
        // checked.
        get<ChatCommandUserCooldownRepository>(RepositoryScope).upsert(ChatCommandUserCooldownModel(shown.id.toInt(), "1234", "42", Instant.now().plusSeconds(60)))
        commands.onEvent(ChatCommandsEvent.ShowEditDialog(shown))
        commands.onEvent(ChatCommandsEvent.UpdateCommandDetails(name = "!spin", disruptorType = "Rotate", userCooldown = "90"))
        commands.save()
        eventually { commands.uiState.value.commands.single().name == "!spin" }
        // The display name "Rotate" is stored as ROTATE.
        assertEquals(listOf("ROTATE", 90), stored().single().let { listOf(it.disruptor.name, it.userCooldown) })
        // A changed user cooldown drops the users' running ones.
        assertNull(get<ChatCommandUserCooldownRepository>(RepositoryScope).getUserCommandCooldown(shown.id.toInt(), "42"))

        // Passing true leaves the command disabled, as both the list and the stored row then show.
        commands.onEvent(ChatCommandsEvent.ToggleCommand(shown.id.toInt(), true))
        eventually { !commands.uiState.value.commands.single().enabled }
        assertFalse(stored().single().enabled)

        commands.onEvent(ChatCommandsEvent.ShowEditDialog(commands.uiState.value.commands.single()))
        commands.onEvent(ChatCommandsEvent.DeleteCommand(shown.id))
        // Waits for both the emptied list and the closed dialog, since the delete was sent with
        // the edit dialog open.
        eventually { commands.uiState.value.commands.isEmpty() && commands.uiState.value.dialogState.mode == DialogMode.NONE }
        assertTrue(stored().isEmpty())
    }

    @Test
    fun `a command name starts with an exclamation mark, holds letters only and is not taken`() {
        val commands = open()
        commands.onEvent(ChatCommandsEvent.ShowCreateDialog)
        commands.onEvent(ChatCommandsEvent.UpdateCommandDetails(name = "!shake", disruptorType = "Shake", duration = "5"))
        commands.save()
        eventually { commands.uiState.value.commands.size == 1 }

        commands.onEvent(ChatCommandsEvent.ShowCreateDialog)
        // The name is left out here so that each `name` call changes only the name and reads back
        // its error.
        commands.onEvent(ChatCommandsEvent.UpdateCommandDetails(disruptorType = "Shake", duration = "5"))
        fun name(name: String): String? {
            commands.onEvent(ChatCommandsEvent.UpdateCommandDetails(name = name))
            return commands.uiState.value.dialogState.details.nameError
        }
        assertEquals("Command must start with !", name("spin"))
        assertEquals("Command can only contain letters", name("!spin2"))
        assertFalse(commands.uiState.value.dialogState.isValid)
        // "!" alone gets no error message yet keeps the dialog invalid; "!shake" does the same
        // because it is taken; only "!spin" makes it valid.
        assertNull(name("!"))
        assertFalse(commands.uiState.value.dialogState.isValid)
        assertNull(name("!shake"))
        assertFalse(commands.uiState.value.dialogState.isValid)
        assertNull(name("!spin"))
        assertTrue(commands.uiState.value.dialogState.isValid)
    }
}
