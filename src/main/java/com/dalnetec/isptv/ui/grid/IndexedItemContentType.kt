/*
 * Returns null for each index, but still reads items[index], so an out-of-range index throws.
 */
package com.dalnetec.isptv.ui.grid

import com.dalnetec.isptv.data.content.CatalogItem

internal class IndexedItemContentType(
    private val items: List<CatalogItem>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
