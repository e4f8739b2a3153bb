/*
 * Supplies a lazy-list item with a "Tutorial" chip that doesn't navigate. Tapping it only sets the
 * view model's showTutorial flag to true.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.runtime.Composable

internal class MobileHomeTutorialItem(
    private val colors: HomeColors,
    private val vm: HomeViewModel,
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        MobileChip("Tutorial", Icons.Default.PlayCircle, colors) { vm.showTutorial = true }
    }
}
