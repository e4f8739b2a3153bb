/*
 * Supplies a lazy-list item with a "Deportes" chip that navigates to the sports route when tapped.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class MobileHomeSportsItem(
    private val colors: HomeColors,
    private val navController: NavController,
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        MobileChip("Deportes", Icons.Default.SportsSoccer, colors) {
            // A literal route string, and NavController throws if no destination matches it.
            navController.navigate("sports")
        }
    }
}
