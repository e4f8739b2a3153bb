/*
 * Supplies a lazy-list item with a "Guía TV" chip that navigates to the timegrid route when
 * tapped.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class MobileHomeGuiaTvItem(
    private val colors: HomeColors,
    private val navController: NavController,
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        MobileChip("Guía TV", Icons.Default.LiveTv, colors) {
            // Uses a literal route rather than a Routes helper, and NavController throws if no
            // destination matches it.
            navController.navigate("timegrid")
        }
    }
}
