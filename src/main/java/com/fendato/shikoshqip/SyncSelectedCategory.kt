/*
 * Writes the category at the pager's current page into the selected-category state.
 */
package com.fendato.shikoshqip

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

fun syncSelectedCategory(
    categories: List<String>,
    pagerState: PagerState,
    selectedCategory: MutableState<String>
) {
    // currentPage must be an index within categories.
    selectedCategory.value = categories[pagerState.currentPage]
}
