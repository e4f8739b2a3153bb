/*
 * Renders one category entry of a lazy list by its index and marks it selected when its id equals
 * the view model's selected category id.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.dalnetec.isptv.data.home.HomeCategory

internal class CategoryItemContent(
    private val items: List<Any?>,
    private val vm: HomeViewModel,
    private val colors: HomeColors,
    private val selectedCatFocus: FocusRequester?,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the item at this index is not a HomeCategory.
        val category = items[index] as HomeCategory
        val selected = category.id == vm.selectedCatId
        // Only the selected entry gets the focus requester, and both callbacks are remembered per
        // view model and category, so recomposition reuses them.
        CategoryItem(
            category = category,
            selected = selected,
            c = colors,
            focusRequester = if (selected) selectedCatFocus else null,
            onFocused = remember(vm, category) { focusCategoryAction(vm, category) },
            onOpen = remember(vm, category) { openCategoryAction(vm, category) },
        )
    }
}
