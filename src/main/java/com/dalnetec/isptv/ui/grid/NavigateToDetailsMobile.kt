/*
 * On invoke, navigates to the details route for the type and item id, reading vm.selectedCatId at
 * that moment for the category.
 */
package com.dalnetec.isptv.ui.grid

import androidx.navigation.NavController
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.ui.navigation.Routes

internal class NavigateToDetailsMobile(
    private val navController: NavController,
    private val type: String,
    private val item: CatalogItem,
    private val vm: GridViewModel,
) : (() -> Unit) {
    override fun invoke() {
        navController.navigate(Routes.details(type, item.id, vm.selectedCatId))
    }
}
