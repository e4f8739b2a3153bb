/*
 * Navigates to the details route built from the type, the item id and vm.selectedCatId, which is
 * read when clicked, not when the handler is built.
 */
package com.dalnetec.isptv.ui.grid

import androidx.navigation.NavController
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.ui.navigation.Routes

internal class NavigateToDetails(
    private val navController: NavController,
    private val type: String,
    private val item: CatalogItem,
    private val vm: GridViewModel,
) : (() -> Unit) {
    override fun invoke() {
        navController.navigate(Routes.details(type, item.id, vm.selectedCatId))
    }
}
