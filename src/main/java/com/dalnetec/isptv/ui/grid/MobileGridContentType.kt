package com.dalnetec.isptv.ui.grid

import com.dalnetec.isptv.data.content.CatalogItem

/** Tipo de contenido de la grilla móvil para el ítem de la posición dada. */
class MobileGridContentType(
    private val contentType: (CatalogItem) -> Any?,
    private val items: List<CatalogItem>,
) : (Int) -> Any? {
    /**
     * index must lie within items, the same list that sizes the grid.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
