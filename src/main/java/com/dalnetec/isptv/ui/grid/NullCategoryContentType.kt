/*
 * Returns null as the content type for every category, null included.
 */
package com.dalnetec.isptv.ui.grid

import com.dalnetec.isptv.data.home.HomeCategory

internal object NullCategoryContentType : ((HomeCategory?) -> Nothing?) {
    override fun invoke(item: HomeCategory?): Nothing? = null
}
