/*
 * Supplies a lazy-list item with a "Series" chip that opens the series grid when tapped, styled
 * with the shared HomeColors.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.dalnetec.isptv.ui.navigation.Routes

internal class MobileHomeSeriesItem(
    private val colors: HomeColors,
    private val navController: NavController,
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        MobileChip("Series", Icons.Default.Tv, colors) {
            // The same Routes.grid helper as the movies chip, with the "series" key.
            navController.navigate(Routes.grid("series"))
        }
    }
}
