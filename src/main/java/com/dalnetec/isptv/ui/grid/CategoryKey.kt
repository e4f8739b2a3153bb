/*
 * Maps an index to a non-null key by applying the key function to that category.
 */
package com.dalnetec.isptv.ui.grid

import com.dalnetec.isptv.data.home.HomeCategory

internal class CategoryKey(
    private val key: ((HomeCategory) -> Any),
    private val items: List<HomeCategory>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
