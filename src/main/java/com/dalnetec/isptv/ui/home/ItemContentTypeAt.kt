/*
 * Maps a list index to the content type computed from the item at that index.
 */
package com.dalnetec.isptv.ui.home

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
