/*
 * Animates a pager to the page at the selected category's index in the list.
 */
package com.fendato.shikoshqip

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalFoundationApi::class)
suspend fun scrollToSelectedCategory(
    categories: List<String>,
    pagerState: PagerState,
    selectedCategory: MutableState<String>
) {
    val targetIndex = categories.indexOf(selectedCategory.value)
    // indexOf yields the first match or -1; an unknown category, or the page already shown,
    // scrolls nothing.
    if (targetIndex != -1 && targetIndex != pagerState.currentPage) {
        pagerState.animateScrollToPage(targetIndex)
    }
}
