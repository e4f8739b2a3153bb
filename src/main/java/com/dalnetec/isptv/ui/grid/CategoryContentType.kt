/*
 * Maps an index to that category's content type through the given function, which may return null.
 */
package com.dalnetec.isptv.ui.grid

import com.dalnetec.isptv.data.home.HomeCategory

internal class CategoryContentType(
    private val contentType: ((HomeCategory) -> Any?),
    private val items: List<HomeCategory>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
