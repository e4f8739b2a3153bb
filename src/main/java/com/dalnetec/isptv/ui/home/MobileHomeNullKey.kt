package com.dalnetec.isptv.ui.home

/** Devuelve `null` como tipo de contenido de cada item. */
private object MobileHomeNullKey : (Any) -> Any? {
    /**
     * Every item gets null, whatever its value; the item is never read.
     */
    override fun invoke(item: Any): Any? = null
}
