/*
 * Maps a list index to a key by applying the key function to that catalog item.
 */
package com.dalnetec.isptv.ui.grid

import com.dalnetec.isptv.data.content.CatalogItem

internal class CatalogItemKey(
    private val key: ((CatalogItem) -> Any),
    private val items: List<CatalogItem>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
