/*
 * Turns a key function of index and item into a key lookup by index alone.
 */
package com.dalnetec.isptv.ui.home

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
