package com.dalnetec.isptv.ui.grid

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.dalnetec.isptv.data.content.CatalogItem

/**
 * Celda de la grilla móvil: un poster por ítem, con la acción de tap
 * recordada mientras no cambien navegación, tipo, ítem ni ViewModel.
 */
class MobileGridItemContent(
    private val items: List<CatalogItem>,
    private val contentText: Color,
    private val navController: NavController,
    private val type: String,
    private val viewModel: GridViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be within items.
        val item = items[index]
        // Keyed on the item rather than the index, so a different item landing at this position
        // gets a fresh handler, not the previous one's.
        val onClick = remember(navController, type, item, viewModel) {
            NavigateToDetailsMobile(navController, type, item, viewModel)
        }

        MobilePosterCard(item, contentText, onClick)
    }
}
