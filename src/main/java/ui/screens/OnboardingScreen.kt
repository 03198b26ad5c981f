/*
 * Shows a five-page onboarding flow: a row of dots tracks the pager's current page, and a
 * horizontal pager renders one section per page, each wrapped by onboardingPager with a single
 * button. Pages 0 to 3 move to the next page by launching scrollToPage in a scope tied to this
 * composition. Page 4 instead marks the user as onboarded on the view model and then calls
 * onCompletion. The count of 5 passed to rememberPagerState must match the when branches, since a
 * page with no branch renders nothing.
 */
package ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import viewmodel.OnboardingViewModel

@Composable
fun onboardingScreen(onboardingViewModel: OnboardingViewModel, onCompletion: () -> Unit) {
    // scrollToPage is a suspend function and button clicks are not coroutines, so clicks launch it
    // in this scope, which is cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Both the dot row and the pager read their page count from this state.
    val pagerState = rememberPagerState(pageCount = { 5 })
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Page indicator dots, the current page is drawn darker
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // One dot per page; reading currentPage makes the dots recompose when the page
            // changes, so on page 2 the third dot is dark gray.
            repeat(pagerState.pageCount) { iteration ->
                val color = if (pagerState.currentPage == iteration) Color.DarkGray else Color.LightGray
                // Padding comes before clip, so the 2dp gap stays outside the dot; clip comes
                // before background, so the fill is drawn as a 16dp circle.
                Box(
                    modifier = Modifier
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(color)
                        .size(16.dp)
                )
            }
        }
        // Swiping also changes pages, so the buttons are not the only way forward; scrollToPage
        // jumps without animation.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxHeight()
        ) { page ->
            when (page) {
                0 -> onboardingPager(
                    nextPagerCondition = true,
                    nextButtonLabel = "Start",
                    scrollTo = {
                        scope.launch { pagerState.scrollToPage(1) }
                    },
                    content = OnboardingSections.welcomeText
                )

                1 -> onboardingPager(
                    nextPagerCondition = true,
                    nextButtonLabel = "Got it",
                    scrollTo = {
                        scope.launch { pagerState.scrollToPage(2) }
                    },
                    content = OnboardingSections.upgradeNotice
                )

                2 -> onboardingPager(
                    nextPagerCondition = true,
                    nextButtonLabel = "My source has been setup.",
                    scrollTo = {
                        scope.launch { pagerState.scrollToPage(3) }
                    },
                    content = OnboardingSections.setupIntro
                )

                3 -> onboardingPager(
                    nextPagerCondition = true,
                    nextButtonLabel = "I understand",
                    scrollTo = {
                        scope.launch { pagerState.scrollToPage(4) }
                    },
                    content = OnboardingSections.windowedModeNote
                )

                // On the last page the onboarded flag is set before onCompletion runs in the same
                // click.
                4 -> onboardingPager(
                    nextPagerCondition = true,
                    nextButtonLabel = "Let's get started",
                    scrollTo = {
                        onboardingViewModel.markAsOnboarded()
                        onCompletion()
                    },
                    content = OnboardingSections.discordFooter
                )
            }
        }
    }
}

/**
 * Lays out one page as the given content above a centered button, 25dp apart; nextPagerCondition
 * only enables or disables the button, and scrollTo runs on each click.
 */
@Composable
fun onboardingPager(
    nextPagerCondition: Boolean,
    nextButtonLabel: String,
    scrollTo: () -> Unit,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(25.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Content is emitted inside this Column, so its children share the centered, spaced
        // layout.
        content()

        Button(
            onClick = {
                scrollTo()
            },
            enabled = nextPagerCondition,
            content = {
                Text(nextButtonLabel)
            }
        )
    }
}
