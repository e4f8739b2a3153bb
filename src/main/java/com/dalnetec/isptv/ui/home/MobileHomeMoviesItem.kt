/*
 * Supplies a lazy-list item with a "Películas" chip that opens the movies grid through
 * NavController when tapped, using the shared HomeColors.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.dalnetec.isptv.ui.navigation.Routes

internal class MobileHomeMoviesItem(
    private val colors: HomeColors,
    private val navController: NavController,
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        MobileChip("Películas", Icons.Default.Movie, colors) {
            // Builds the destination with Routes.grid("movies"), so the route string comes from
            // the Routes helper, not a literal.
            navController.navigate(Routes.grid("movies"))
        }
    }
}
