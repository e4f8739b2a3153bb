/*
 * Reads the item at each index but always gives a null content type.
 */
package com.dalnetec.isptv.ui.home

internal class IndexedNullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].run { null }
}
