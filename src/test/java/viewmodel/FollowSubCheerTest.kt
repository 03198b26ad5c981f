/*
 * Drives ChannelSupportActionsViewModel against the app's real database, for channel "1234" with a
 * stored session, using only onEvent and then reading uiState and DisruptedTriggerRepository. Each
 * dialog edit follows a fixed order: ShowCreateDialog or ShowEditDialog, then UpdateTriggerDetails
 * events, then SaveTrigger with the dialog's current details. A save or delete counts as finished
 * once the dialog mode is back to NONE. The app is started in open and stopped after every test,
 * so each test begins with an empty trigger list.
 */
package viewmodel

import data.repositories.CheerTriggerConfigRepository
import data.repositories.DisruptedTriggerRepository
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import model.DisruptedTriggerModel
import testing.eventually
import testing.get
import testing.startApp
import testing.stopApp
import testing.storeSession
import ui.common.DialogMode
import unnamed.RepositoryScope
import unnamed.ViewModelScope

/** The Follows/Subs/Cheers tab's view model on a real database. */
class FollowSubCheerTest {
    /**
     * The affiliate flag goes into the stored session; with false the channel may not use Cheer or
     * Sub triggers, as the last test shows.
     */
    private fun open(affiliate: Boolean = true): ChannelSupportActionsViewModel {
        startApp()
        storeSession("1234", affiliate)
        return get(ViewModelScope)
    }

    @AfterTest
    fun stop() = stopApp()

    /**
     * Returns the dialog's details right after the update, with no wait, so the checks on
     * errorMessage and isValid that follow depend on validation being applied within onEvent.
     */
    private fun ChannelSupportActionsViewModel.details(update: ChannelSupportActionsEvent.UpdateTriggerDetails): DisruptTriggerDetailsState {
        onEvent(update)
        return uiState.value.dialogState.details
    }

    /**
     * Each update sets only the fields it names. If the dialog is not valid, the check fails the
     * test with the whole dialog state in the message, before a save that would be refused.
     */
    private fun ChannelSupportActionsViewModel.create(vararg updates: ChannelSupportActionsEvent.UpdateTriggerDetails) {
        onEvent(ChannelSupportActionsEvent.ShowCreateDialog)
        updates.forEach { onEvent(it) }
        assertTrue(uiState.value.dialogState.isValid, "${uiState.value.dialogState}")
        onEvent(ChannelSupportActionsEvent.SaveTrigger(uiState.value.dialogState.details))
        eventually { uiState.value.dialogState.mode == DialogMode.NONE }
    }

    private fun stored() = get<DisruptedTriggerRepository>(RepositoryScope).getAll("1234")

    @Test
    fun `triggers are created, edited, toggled and deleted with their cheer costs`() {
        val triggers = open()

        // A Follow trigger takes no cost. The Cheer trigger gets a single cost of 100, stored as
        // cost with no range.
        triggers.create(ChannelSupportActionsEvent.UpdateTriggerDetails(triggerType = "Follow", disruptorType = "Shake", duration = "10"))
        triggers.create(ChannelSupportActionsEvent.UpdateTriggerDetails(triggerType = "Cheer", disruptorType = "Blackout", duration = "5", cost = "100"))
        eventually { triggers.uiState.value.triggers.size == 2 && triggers.uiState.value.dialogState.mode == DialogMode.NONE }
        val cheer = stored().filterIsInstance<DisruptedTriggerModel.CheerModel>().single()
        assertEquals(100, cheer.cost)

        val shown = triggers.uiState.value.triggers.single { it.triggerType == "Cheer" }
        triggers.onEvent(ChannelSupportActionsEvent.ShowEditDialog(shown))
        // Switching to a range replaces the single cost: once saved, cost is null, minCost and
        // maxCost are 200 and 300, and duration is 7. The trigger type stays Cheer because this
        // update does not name it.
        triggers.onEvent(ChannelSupportActionsEvent.UpdateTriggerDetails(isRangeCost = true, minCost = "200", maxCost = "300", duration = "7"))
        assertTrue(triggers.uiState.value.dialogState.isValid)
        triggers.onEvent(ChannelSupportActionsEvent.SaveTrigger(triggers.uiState.value.dialogState.details))
        eventually { triggers.uiState.value.triggers.single { it.triggerType == "Cheer" }.minCost == "200" }
        val edited = stored().filterIsInstance<DisruptedTriggerModel.CheerModel>().single()
        // The order is cost, minCost, maxCost, then duration from the base model.
        assertEquals(listOf(null, 200, 300, 7), listOf(edited.cost, edited.minCost, edited.maxCost, edited.triggerBaseModel.duration))

        // ToggleTrigger takes the id as Int. With true passed, the trigger ends up disabled in
        // both the list and the database, as the next two checks show.
        triggers.onEvent(ChannelSupportActionsEvent.ToggleTrigger(shown.id.toInt(), true))
        eventually { !triggers.uiState.value.triggers.single { it.triggerType == "Cheer" }.enabled }
        assertFalse(stored().single { it is DisruptedTriggerModel.CheerModel }.triggerBaseModel.enabled)

        // The edit dialog is opened before the delete, so the wait below also shows that deleting
        // closes it.
        triggers.onEvent(ChannelSupportActionsEvent.ShowEditDialog(triggers.uiState.value.triggers.single { it.triggerType == "Cheer" }))
        triggers.onEvent(ChannelSupportActionsEvent.DeleteTrigger(shown.id, "Cheer"))
        eventually { triggers.uiState.value.triggers.size == 1 && triggers.uiState.value.dialogState.mode == DialogMode.NONE }
        assertEquals("Follow", triggers.uiState.value.triggers.single().triggerType)
        // Once the trigger is deleted, its cheer config row is gone too, and this repository's get
        // throws NullPointerException for a missing id.
        assertFailsWith<NullPointerException> { get<CheerTriggerConfigRepository>(RepositoryScope).get(shown.id.toLong()) }
    }

    @Test
    fun `a cheer cost overlapping another cheer trigger, or a range that is not increasing, can't be saved`() {
        val triggers = open()
        // The existing range covers 100 to 200 inclusive, so a cost of 200 overlaps it and 201
        // does not.
        triggers.create(ChannelSupportActionsEvent.UpdateTriggerDetails(triggerType = "Cheer", disruptorType = "Shake", duration = "5", isRangeCost = true, minCost = "100", maxCost = "200"))
        eventually { triggers.uiState.value.triggers.size == 1 }

        triggers.onEvent(ChannelSupportActionsEvent.ShowCreateDialog)
        // No cost is given yet, so there is no overlap and no error.
        val base = triggers.details(ChannelSupportActionsEvent.UpdateTriggerDetails(triggerType = "Cheer", disruptorType = "Rotate", duration = "5"))
        assertNull(base.errorMessage)

        assertEquals("This cost overlaps with an existing cheer trigger", triggers.details(ChannelSupportActionsEvent.UpdateTriggerDetails(cost = "200")).errorMessage)
        assertFalse(triggers.uiState.value.dialogState.isValid)
        assertNull(triggers.details(ChannelSupportActionsEvent.UpdateTriggerDetails(cost = "201")).errorMessage)
        assertTrue(triggers.uiState.value.dialogState.isValid)

        // Min 300 with max 300 fails as not increasing. Min 50 to max 300 spans 100..200 and
        // overlaps. 201..250 lies above the stored range and passes.
        triggers.onEvent(ChannelSupportActionsEvent.UpdateTriggerDetails(isRangeCost = true, minCost = "300"))
        assertEquals("Minimum cost cannot be equal or greater than maximum cost", triggers.details(ChannelSupportActionsEvent.UpdateTriggerDetails(maxCost = "300")).errorMessage)
        assertEquals("This cost overlaps with an existing cheer trigger", triggers.details(ChannelSupportActionsEvent.UpdateTriggerDetails(minCost = "50")).errorMessage)
        assertNull(triggers.details(ChannelSupportActionsEvent.UpdateTriggerDetails(minCost = "201", maxCost = "250")).errorMessage)
        assertTrue(triggers.uiState.value.dialogState.isValid)
    }

    @Test
    fun `a channel that is neither affiliate nor partner can add follow triggers only`() {
        val triggers = open(affiliate = false)
        // Only the first of the three channel support actions is enabled for a non-affiliate
        // channel.
        assertEquals(listOf(true, false, false), triggers.uiState.value.channelSupportActions.map { it.enabled })

        triggers.onEvent(ChannelSupportActionsEvent.ShowCreateDialog)
        val sub = triggers.details(ChannelSupportActionsEvent.UpdateTriggerDetails(triggerType = "Subscription", disruptorType = "Shake", duration = "5"))
        assertEquals("You must be a Twitch Affiliate or Partner to use Cheer and Sub triggers", sub.errorMessage)
        assertFalse(triggers.uiState.value.dialogState.isValid)

        // Changing only the type back to Follow clears the error; the other fields stay from the
        // earlier update.
        triggers.details(ChannelSupportActionsEvent.UpdateTriggerDetails(triggerType = "Follow"))
        assertTrue(triggers.uiState.value.dialogState.isValid)
    }
}
