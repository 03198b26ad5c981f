/*
 * Drives CustomRewardsViewModel against the Twitch server from Twitch.standIn() and the app's
 * database. After each action it checks three places: the view model's list, the reward standIn
 * holds, and DisruptedChannelRewardRepository. open resets standIn, starts the app, keeps the
 * TwitchClient that initApp returns, and sends LoadRewards before any test reads the list. stop
 * closes that client and the app after every test. Rewards are created through the dialog in the
 * same order each time: show, fill in, enable limits, set the per-stream maximum, then save.
 */
package viewmodel

import com.github.twitch4j.TwitchClient
import data.repositories.DisruptedChannelRewardRepository
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import model.DisruptorType
import testing.Twitch
import testing.eventually
import testing.get
import testing.initApp
import testing.startApp
import testing.stopApp
import ui.common.DialogMode
import unnamed.RepositoryScope
import unnamed.ViewModelScope

/**
 * The Rewards tab's view model on the stand-in: what it shows, and what Twitch and the database
 * hold after each action.
 */
class RewardsTest {
    /**
     * open resets it before each test, so rewards left by another test are cleared.
     */
    private val standIn = Twitch.standIn()
    private lateinit var client: TwitchClient

    private fun open(affiliate: Boolean = true): CustomRewardsViewModel {
        standIn.reset()
        startApp()
        client = initApp(affiliate)
        return get<CustomRewardsViewModel>(ViewModelScope).also { it.onEvent(CustomRewardEvent.LoadRewards) }
    }

    @AfterTest
    fun stop() {
        // client is lateinit and is set only once initApp has run, so this check keeps a test that
        // failed earlier from throwing a second error here.
        if (::client.isInitialized) client.close()
        stopApp()
    }

    /**
     * Limits are switched on before the per-stream maximum is given, so Twitch gets
     * max_per_stream_setting with is_enabled true and 3, as the first test checks.
     */
    private fun CustomRewardsViewModel.create(name: String) {
        onEvent(CustomRewardEvent.ShowCreateDialog)
        onEvent(CustomRewardEvent.UpdateRewardDetails(name = name, disruptorType = "Shake", duration = "5", cost = "100"))
        onEvent(CustomRewardEvent.ToggleLimits(true))
        onEvent(CustomRewardEvent.UpdateRewardDetails(maxRedemptionPerStream = "3"))
        assertTrue(uiState.value.dialogState.isSaveEnabled)
        onEvent(CustomRewardEvent.SaveReward(uiState.value.dialogState.details))
    }

    /**
     * single() fails the test unless standIn holds exactly one reward.
     */
    private fun twitchReward() = standIn.rewards.values.single()

    @Test
    fun `a reward is created, listed, edited, toggled and deleted on twitch and in the database`() {
        val rewards = open()

        rewards.create("Shake it")
        eventually { rewards.uiState.value.rewards.size == 1 && !rewards.uiState.value.isLoading }
        val listed = rewards.uiState.value.rewards.single()
        assertEquals(listOf("Shake it", "Shake", "100", "5", "3"), listOf(listed.name, listed.disruptorType, listed.cost, listed.duration, listed.maxRedemptionPerStream))
        // The prompt Twitch shows is built from the type and duration: Shake for 5 gives "Shake
        // the window repeatedly for 5 seconds.".
        assertEquals("Shake the window repeatedly for 5 seconds.", twitchReward()["prompt"])
        assertEquals(mapOf("is_enabled" to true, "max_per_stream" to 3), twitchReward()["max_per_stream_setting"])

        rewards.onEvent(CustomRewardEvent.ShowEditDialog(listed))
        rewards.onEvent(CustomRewardEvent.UpdateRewardDetails(cost = "200", duration = "7", disruptorType = "Blackout"))
        rewards.onEvent(CustomRewardEvent.SaveReward(rewards.uiState.value.dialogState.details))
        eventually { rewards.uiState.value.rewards.singleOrNull()?.cost == "200" }
        assertEquals(listOf("Blackout", "7"), rewards.uiState.value.rewards.single().let { listOf(it.disruptorType, it.duration) })
        assertEquals(200, twitchReward()["cost"])
        // The !! asserts that the edited reward is still stored under the same id; after deletion,
        // find gives null, as checked below.
        val stored = get<DisruptedChannelRewardRepository>(RepositoryScope).find(listed.id)!!
        assertEquals(DisruptorType.BLACKOUT to 7, stored.type to stored.duration)

        // Both sides are checked: is_enabled on Twitch and the enabled flag in the listed reward.
        rewards.onEvent(CustomRewardEvent.ToggleReward(listed.id, false))
        eventually { twitchReward()["is_enabled"] == false }
        eventually { !rewards.uiState.value.rewards.single().enabled }

        rewards.onEvent(CustomRewardEvent.ShowEditDialog(rewards.uiState.value.rewards.single()))
        rewards.onEvent(CustomRewardEvent.DeleteReward(listed.id))
        eventually { rewards.uiState.value.rewards.isEmpty() && standIn.rewards.isEmpty() }
        assertNull(get<DisruptedChannelRewardRepository>(RepositoryScope).find(listed.id))
        assertEquals(DialogMode.NONE, rewards.uiState.value.dialogState.mode)
    }

    @Test
    fun `a reload that cannot reach twitch shows the error and keeps the listed rewards`() {
        val rewards = open()
        rewards.create("Shake it")
        eventually { rewards.uiState.value.rewards.size == 1 && !rewards.uiState.value.isLoading }

        // Twitch.stop makes Twitch unreachable. The finally brings a server back through
        // Twitch.standIn() even if the wait fails, so later tests still have one.
        Twitch.stop()
        try {
            rewards.onEvent(CustomRewardEvent.LoadRewards)
            eventually { rewards.uiState.value.error != null }
        } finally {
            Twitch.standIn()
        }

        assertEquals("Failed to load rewards", rewards.uiState.value.error)
        // The failed reload keeps the rewards already listed instead of emptying the list.
        assertEquals(1, rewards.uiState.value.rewards.size)
    }

    @Test
    fun `a title twitch already has shows the duplicate error`() {
        val rewards = open()
        rewards.create("Shake it")
        eventually { rewards.uiState.value.rewards.size == 1 }

        // The title differs only in case and still counts as a duplicate. The error quotes it as
        // typed, and standIn keeps its single reward.
        rewards.create("shake IT")

        eventually { rewards.uiState.value.error != null }
        assertEquals("A channel reward already exists with this name shake IT", rewards.uiState.value.error)
        assertEquals(1, standIn.rewards.size)
    }

    @Test
    fun `a channel that is neither affiliate nor partner gets the error state`() {
        val rewards = open(affiliate = false)

        // With no affiliate flag, the error state is set as soon as the view model is opened and
        // loaded, before any action.
        assertFalse(rewards.uiState.value.isAffiliateOrPartner)
        assertEquals("You must be a Twitch Affiliate or Partner to use channel rewards.", rewards.uiState.value.error)
    }
}
