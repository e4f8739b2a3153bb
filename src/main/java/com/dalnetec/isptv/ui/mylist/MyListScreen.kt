/*
 * Shows the favourites saved in the session store as a poster grid. The device type decides the
 * padding, the minimum column width and which card is used. While the flow has not emitted yet,
 * only the header is drawn; an empty list shows a hint instead. Tapping a poster opens its details
 * screen, with the saved type mapped to the route's section name.
 */
package com.dalnetec.isptv.ui.mylist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceType
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.prefs.MyListItem
import com.dalnetec.isptv.ui.details.LatoBold
import com.dalnetec.isptv.ui.details.LatoRegular
import com.dalnetec.isptv.ui.details.NovaDark
import com.dalnetec.isptv.ui.details.NovaTextDim
import com.dalnetec.isptv.ui.grid.MobilePosterCard
import com.dalnetec.isptv.ui.grid.PosterCard
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.LocalBranding
import com.dalnetec.isptv.ui.theme.panelColor

/** Mis Favoritos: las películas y series guardadas desde su ficha, la más reciente primero. */
@Composable
fun MyListScreen(nav: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    // The device type is read once and kept for the life of this composition.
    val tv = remember { context.deviceType() == DeviceType.TV }
    // SessionStore guarda la lista ya en orden: toggleMyList pone las nuevas delante.
    val list by app.sessionStore.myList.collectAsState(initial = null)
    // When no branding is provided through LocalBranding, a default BrandingConfig is used.
    val cfg = LocalBranding.current ?: BrandingConfig()
    // The card text colour comes from the panel's content text colour, with light grey as the
    // default.
    val contentText = panelColor(cfg.contentTextColor, Color(0xFFCCCCCC))

    // TV gets 40 dp of side padding and phones get 10 dp.
    Column(Modifier.fillMaxSize().background(NovaDark).padding(horizontal = if (tv) 40.dp else 10.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
            }
            Text("Mis Favoritos", color = Color.White, fontSize = 20.sp, fontFamily = LatoBold)
        }
        // null is the initial value before the flow emits, so only the header shows. This keeps
        // "not loaded yet" distinct from an empty list.
        val items = list ?: return@Column
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Tu lista está vacía.\nAgrega películas y series con \"Agregar a mis favoritas\" en su ficha.",
                    color = NovaTextDim, fontSize = 15.sp, fontFamily = LatoRegular, textAlign = TextAlign.Center)
            }
            return@Column
        }
        // Adaptive fits as many columns as possible at the minimum width. For example, 600 dp on a
        // phone gives (600 + 10) / (105 + 10) = 5 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(if (tv) 130.dp else 105.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(top = 8.dp),
        ) {
            // The key joins type and id, so a movie and a series with the same id do not collide.
            // The same type and id saved twice would give a duplicate key, which the grid rejects.
            items(items, key = { "${it.type}-${it.id}" }) { saved ->
                val item = saved.asCatalogItem()
                // MyListItem.type es "movie" o "series"; la ficha usa "movies" o "series".
                val open = { nav.navigate(Routes.details(if (saved.type == "movie") "movies" else "series", saved.id)) }
                // TV uses the fixed-height PosterCard; phones use MobilePosterCard. Both open the
                // same details route.
                if (tv) PosterCard(item, contentText, 215.dp, open, null, null)
                else MobilePosterCard(item, contentText, open)
            }
        }
    }
}

/**
 * Converts a saved entry into the card's item type, carrying over id, title, poster and ext.
 */
private fun MyListItem.asCatalogItem() = CatalogItem(id, title, poster, ext, "", "", "", "")
