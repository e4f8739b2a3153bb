package com.dalnetec.isptv.ui.home

/**
 * Aplica la clave provista al item de la lista en el índice dado.
 */
private class MobileHomeItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException, and key must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
