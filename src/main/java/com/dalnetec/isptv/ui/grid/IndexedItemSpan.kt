/*
 * Maps a grid index to its span by handing the span scope, the index and the catalog item at that
 * index to the given function.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.dalnetec.isptv.data.content.CatalogItem

internal class IndexedItemSpan(
    private val span: ((LazyGridItemSpanScope, Int, CatalogItem) -> GridItemSpan),
    private val items: List<CatalogItem>,
) : ((LazyGridItemSpanScope, Int) -> GridItemSpan) {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span.invoke(scope, index, items[index])
}
