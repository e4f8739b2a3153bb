/*
 * Shows a series' seasons as chips and the episodes of the selected season as rows, all read from
 * a DetailsViewModel keyed by the series id. Tapping a chip calls selectSeason on the model, and
 * tapping a row navigates to the player route with the episode id, its extension and the series
 * id. While the model is loading, only the title row and a spinner are shown. On TV the back icon
 * is hidden and focus moves to the first episode whenever the episode list changes. On other
 * devices a back icon pops the back stack.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.ui.navigation.Routes

/** Temporadas y episodios de una serie; elegir uno lo reproduce, con la serie para el historial. */
@Composable
fun EpisodesScreen(seriesId: String, nav: NavController, deviceType: DeviceType) {
    // The App instance supplies the repositories passed to the model factory.
    val app = LocalContext.current.applicationContext as App
    // The key and factory of DetailsScreen for this series.
    val model: DetailsViewModel = viewModel(key = "details-series-$seriesId", factory = viewModelFactory {
        // The initializer runs only when no model exists under this key in the current
        // ViewModelStore, so an existing model is reused with its loaded data.
        initializer { DetailsViewModel(app.contentRepository, app.sessionStore, app.tmdbRepository, "series", seriesId, "") }
    })
    val tv = deviceType == DeviceType.TV
    // Attached only to the row at index 0 and used by the TV focus effect at the end of the
    // column.
    val firstEpisode = remember { FocusRequester() }
    Column(Modifier.fillMaxSize().background(NovaDark).padding(horizontal = if (tv) 48.dp else 16.dp, vertical = if (tv) 28.dp else 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!tv) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White,
                    modifier = Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)).clickable { nav.popBackStack() }.padding(8.dp))
                Spacer(Modifier.width(6.dp))
            }
            Text(model.title, color = Color.White, fontSize = if (tv) 26.sp else 19.sp, fontFamily = LatoBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(12.dp))
        // Returning from the Column lambda stops composition here, so the seasons and episodes are
        // not composed until loading is false.
        if (model.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Color(0xFF00A8E1)) }
            return@Column
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Season values serve as item keys, and LazyRow keys must be unique, so each season
            // value may appear only once.
            items(model.seasons, key = { it }) { s ->
                SeasonChip("Temporada $s", s == model.selectedSeason) { model.selectSeason(s) }
            }
        }
        Spacer(Modifier.height(14.dp))
        // Read once into a local so that the size, the keys and the items in the LazyColumn all
        // come from the same list.
        val episodes = model.episodes
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(bottom = 16.dp)) {
            // Episode ids are the keys, so they must be unique within the shown season.
            items(episodes.size, key = { episodes[it].id }) { i ->
                val ep = episodes[i]
                EpisodeRow(ep, tv, if (i == 0) firstEpisode else null) {
                    nav.navigate(Routes.player("episode", ep.id, ext = ep.ext, autoplaySeries = seriesId))
                }
            }
        }
        // Keyed on the list, so focus moves to the first row again each time the episodes change.
        // runCatching absorbs the exception that requestFocus throws if the requester is not yet
        // attached.
        if (tv) LaunchedEffect(episodes) { if (episodes.isNotEmpty()) runCatching { firstEpisode.requestFocus() } }
    }
}

@Composable
private fun SeasonChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Focus only draws the white border; selection is shown by the accent background instead.
    var focused by remember { mutableStateOf(false) }
    Text(
        label,
        color = if (selected) NovaDark else Color.White,
        fontSize = 14.sp,
        fontFamily = LatoBold,
        modifier = Modifier.clip(RoundedCornerShape(17.dp))
            .background(if (selected) NovaAccent else Color(0x1AFFFFFF))
            .then(if (focused) Modifier.border(2.dp, Color.White, RoundedCornerShape(17.dp)) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun EpisodeRow(ep: EpisodeUi, tv: Boolean, focusRequester: FocusRequester?, onClick: () -> Unit) {
    // Focus drives both the brighter background and the accent border of the row.
    var focused by remember { mutableStateOf(false) }
    // The optional focusRequester is attached before onFocusChanged and clickable, so the first
    // row can be focused from outside and the row reports the focus of its clickable node.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (focused) Color(0x33FFFFFF) else Color(0x0DFFFFFF))
            .then(if (focused) Modifier.border(2.dp, NovaAccent, RoundedCornerShape(10.dp)) else Modifier)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Fixed 16:9 thumbnail, 200 dp wide on TV and 120 dp elsewhere, with a dark background
        // that shows while the image loads or when none is available.
        AsyncImage(model = ep.image, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.width(if (tv) 200.dp else 120.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp)).background(Color(0xFF1A2130)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("${ep.number}. ${ep.title}", color = Color.White, fontSize = if (tv) 17.sp else 15.sp, fontFamily = LatoBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank result from prettyDuration hides the duration line entirely.
            val duration = prettyDuration(ep.duration)
            if (duration.isNotBlank()) Text(duration, color = NovaTextDim, fontSize = 12.sp, fontFamily = LatoBold)
            if (ep.plot.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(ep.plot, color = Color(0xFFC9D1DE), fontSize = 13.sp, fontFamily = LatoRegular, lineHeight = 18.sp,
                    maxLines = if (tv) 2 else 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
