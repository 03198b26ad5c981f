/*
 * Suspends until the given pager finishes animating to zero-based page index 4, its fifth page.
 */
package ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
suspend fun scrollToPage4(pagerState: PagerState) {
    pagerState.animateScrollToPage(page = 4)
}
