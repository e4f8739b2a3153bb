/*
 * Builds the phone layout of the home screen as a single column: a top bar with the logo and
 * action buttons, a 16:9 preview of the focused channel, a row of section items, a row of
 * categories and a scrolling channel list. Everything is read from the HomeViewModel and
 * BrandingConfig passed in, so the screen recomposes as their values change. Taps either navigate
 * through the NavController or change view-model state (refresh, logout prompt, focused channel).
 * MobileChip draws a rounded, clickable icon-and-label pill.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.R
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.ui.navigation.Routes

@Composable
internal fun MobileHomeContent(vm: HomeViewModel, cfg: BrandingConfig, colors: HomeColors, navController: NavController) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().background(colors.sidebarBg).padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The configured height is halved with integer division and clamped to 28..56 dp,
            // while null, zero or negative values fall back to 40. For example, 150 gives 75 and
            // is clamped to 56, 41 gives 20 and is raised to 28, and 100 gives 50.
            val logoH = (cfg.homeLogoH?.takeIf { it > 0 }?.let { (it / 2).coerceIn(28, 56) } ?: 40).dp
            // Lowercasing makes the match case-insensitive. Any value other than "center" or
            // "right", including "left" or an empty string, keeps the logo at the start.
            val pos = cfg.logoMenuPosition.lowercase()
            // The logo takes the width the icons leave (weighted, so the icons are measured first
            // and stay visible on narrow phones); "center" or "right" centres it in that space.
            val logoAlign = if (pos == "center" || pos == "right") Alignment.Center else Alignment.CenterStart
            // A blank logo URL falls back to the bundled drawable. Both branches use the same
            // weight and height, so the bar lays out the same either way.
            if (cfg.logoMenu.isNotBlank()) {
                AsyncImage(model = cfg.logoMenu, contentDescription = null, alignment = logoAlign,
                    modifier = Modifier.weight(1f).height(logoH), contentScale = ContentScale.Fit)
            } else {
                Image(painter = painterResource(R.drawable.logologin), contentDescription = null, alignment = logoAlign,
                    modifier = Modifier.weight(1f).height(logoH), contentScale = ContentScale.Fit)
            }
            IconButton(onClick = { navController.navigate("search") }) {
                Icon(Icons.Default.Search, contentDescription = "Buscar", tint = colors.sidebarText)
            }
            IconButton(onClick = { navController.navigate("mylist") }) {
                Icon(Icons.Default.Star, contentDescription = "Mis Favoritos", tint = colors.sidebarText)
            }
            IconButton(onClick = { navController.navigate("settings") }) {
                Icon(Icons.Default.Person, contentDescription = "Mi Cuenta", tint = colors.sidebarText)
            }
            // Refresh runs the view model's update directly instead of navigating.
            IconButton(onClick = vm::startUpdate) {
                Icon(Icons.Default.Refresh, contentDescription = "Actualizar", tint = colors.sidebarText)
            }
            if (cfg.logoutEnabled) {
                // This only raises the confirmation flag; no logout happens in this click.
                IconButton(onClick = { vm.showLogoutConfirm = true }) {
                    logoutIcon()
                }
            }
        }

        // Tapping the preview opens the live player for the focused channel in the current
        // category. With no focused channel the tap does nothing.
        Box(modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clickable(onClick = {
                vm.focusedChannel?.let { ch ->
                    navController.navigate(Routes.player("live", ch.id, vm.selectedCatId))
                }
            }),
            contentAlignment = Alignment.TopStart) {
            // Box stacks children in order, so the player is drawn first and the caption column
            // below paints over its bottom edge.
            MiniPlayer(vm.previewUrl, cfg.playerBg, Modifier.fillMaxSize(), cfg.offlineImage)
            val fch = vm.focusedChannel
            if (fch != null) {
                // A channel with no EPG entry yields null here. The title then becomes empty and
                // the second caption line is left out.
                val epg = vm.epg[fch.id]
                Column(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Color(0x99000000)).padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(fch.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val prog = epg?.title.orEmpty()
                    if (prog.isNotBlank()) Text(prog, color = Color(0xFFD8DEE8), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }

        LazyRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)) {
            // The guide item is always present, while the other items depend on config flags, so
            // the row can hold as little as one item.
            item { MobileHomeGuiaTvItem(colors, navController).content(this) }
            if (cfg.moviesEnabled) { item { MobileHomeMoviesItem(colors, navController).content(this) } }
            if (cfg.seriesEnabled) { item { MobileHomeSeriesItem(colors, navController).content(this) } }
            if (cfg.sportsEnabled) { item { MobileHomeSportsItem(colors, navController).content(this) } }
            if (vm.tutorialAvailable) {
                item { MobileHomeTutorialItem(colors, vm).content(this) }
            }
        }

        LazyRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
            // The list is read once so that the key lambda and the item lambda index the same
            // snapshot. Category ids must be unique, since lazy lists reject duplicate keys.
            val categories = vm.categories
            items(categories.size, key = { categories[it].id }) { i -> MobileHomeCategoryItem(categories, vm, colors).content(this, i) }
        }
        Spacer(Modifier.height(6.dp))

        // Placed last, the list gets whatever height remains below the bar, preview and rows, and
        // scrolls within it.
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            val channels = vm.channels
            // Channel ids serve as item keys, so they must be unique within the list.
            items(channels.size, key = { channels[it].id }) { i -> channelItem(channels, vm, navController, colors, i) }
        }
    }
}

@Composable
internal fun MobileChip(label: String, icon: ImageVector, colors: HomeColors, onClick: () -> Unit) {
    // The end padding comes before clip, so the gap between chips stays outside the rounded
    // background. The padding after clickable sits inside the tap area.
    Row(modifier = Modifier
        .padding(end = 8.dp)
        .clip(RoundedCornerShape(18.dp))
        .background(Color(0x1FFFFFFF))
        .clickable(onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The icon takes the theme's header colour while the label stays white.
        Icon(icon, contentDescription = label, modifier = Modifier.size(16.dp), tint = colors.tvHeader)
        Spacer(Modifier.width(6.dp))
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}
