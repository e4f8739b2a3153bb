package com.dalnetec.isptv.ui.grid

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.dalnetec.isptv.data.content.CatalogItem

/** Span de la grilla móvil: aplica `span` al ítem de la posición dada. */
class MobileGridItemSpan(
    private val span: LazyGridItemSpanScope.(CatalogItem) -> GridItemSpan,
    private val items: List<CatalogItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * index must be in range of items, so this list must match the one sizing the grid.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return scope.span(items[index])
    }
}
