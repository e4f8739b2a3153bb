/*
 * Maps a list index to the key computed from the item at that index.
 */
package com.dalnetec.isptv.ui.home

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
