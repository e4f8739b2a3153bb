package com.dalnetec.isptv.ui.home

internal object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument and always yields null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
