/*
 * Maps an index to a key computed from both the index and the catalog item at that index.
 */
package com.dalnetec.isptv.ui.grid

import com.dalnetec.isptv.data.content.CatalogItem

internal class IndexedItemKey(
    private val key: ((Int, CatalogItem) -> Any),
    private val items: List<CatalogItem>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(index, items[index])
}
