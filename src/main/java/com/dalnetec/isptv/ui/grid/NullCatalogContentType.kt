/*
 * Content-type function that returns null for any catalog item, including null.
 */
package com.dalnetec.isptv.ui.grid

import com.dalnetec.isptv.data.content.CatalogItem

internal object NullCatalogContentType : ((CatalogItem?) -> Nothing?) {
    override fun invoke(item: CatalogItem?): Nothing? = null
}
