/*
 * Renders one catalog item as a PosterCard in a lazy grid. The card gets its focus requester, a
 * left-navigation handler and a click handler that opens the details screen. Index i selects both
 * the item and its matching focus requester. Each handler is remembered per its inputs, so
 * recomposition reuses it.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavController
import com.dalnetec.isptv.data.content.CatalogItem

internal class PosterGridItem(
    private val items: List<CatalogItem>,
    private val itemFrs: List<FocusRequester>,
    private val columns: Int,
    private val contentText: Color,
    private val cellHeight: Dp,
    private val navController: NavController,
    private val type: String,
    private val vm: GridViewModel,
) : @Composable ((LazyGridItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val item = items[i]
        // getOrNull lets itemFrs be shorter than items; items past its end get no focus requester.
        val fr = itemFrs.getOrNull(i)
        // Items outside the first column pass focus to the previous item on left navigation
        val left =
            if (i % columns != 0) remember(itemFrs, i) { RequestPreviousFocus(itemFrs, i) } else null
        PosterCard(
            item,
            contentText,
            cellHeight,
            remember(navController, type, item, vm) { NavigateToDetails(navController, type, item, vm) },
            fr,
            left,
        )
    }
}
