/*
 * A content-type function that ignores its item and always returns null.
 */
package com.dalnetec.isptv.ui.home

private object MobileHomeNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
