/*
 * Content-type function that returns null for every item.
 */
package com.dalnetec.isptv.ui.home

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
