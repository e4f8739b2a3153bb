package com.dalnetec.isptv.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceType
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.ui.details.LatoBold
import com.dalnetec.isptv.ui.details.LatoRegular
import com.dalnetec.isptv.ui.details.NovaDark
import com.dalnetec.isptv.ui.details.NovaTextDim
import com.dalnetec.isptv.ui.grid.MobilePosterCard
import com.dalnetec.isptv.ui.grid.PosterCard
import com.dalnetec.isptv.ui.home.HomeColors
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.LocalBranding
import com.dalnetec.isptv.ui.theme.panelColor
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** Búsqueda por nombre en los canales en vivo del Home y en el catálogo de películas y series. */
class SearchViewModel(
    private val home: HomeRepository,
    private val content: ContentRepository,
    private val brandingRepository: BrandingRepository,
) : ViewModel() {
    var loading by mutableStateOf(true); private set
    var query by mutableStateOf(""); private set
    var channels by mutableStateOf<List<LiveChannel>>(emptyList()); private set
    var movies by mutableStateOf<List<CatalogItem>>(emptyList()); private set
    var series by mutableStateOf<List<CatalogItem>>(emptyList()); private set
    private var allChannels = emptyList<LiveChannel>()
    private var allMovies = emptyList<CatalogItem>()
    private var allSeries = emptyList<CatalogItem>()

    init {
        viewModelScope.launch {
            val cfg = brandingRepository.branding.value ?: BrandingConfig()
            val live = async { runCatching { home.loadCached(cfg).allChannels }.getOrDefault(emptyList()) }
            val films = async { content.items("movies") }
            val shows = async { content.items("series") }
            allChannels = live.await(); allMovies = films.await(); allSeries = shows.await()
            loading = false
            refresh()
        }
    }

    fun onQueryChange(value: String) { query = value; refresh() }

    /** Como el buscador de la grilla: desde 2 caracteres, el nombre contiene el texto. */
    private fun refresh() {
        val q = query.trim().lowercase()
        val ok = q.length >= 2
        channels = if (ok) allChannels.filter { it.name.lowercase().contains(q) } else emptyList()
        movies = if (ok) allMovies.filter { it.name.lowercase().contains(q) } else emptyList()
        series = if (ok) allSeries.filter { it.name.lowercase().contains(q) } else emptyList()
    }
}

@Composable
fun SearchScreen(nav: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    val tv = remember { context.deviceType() == DeviceType.TV }
    val vm: SearchViewModel = viewModel(factory = viewModelFactory {
        initializer { SearchViewModel(app.homeRepository, app.contentRepository, app.brandingRepository) }
    })
    val cfg = LocalBranding.current ?: BrandingConfig()
    val colors = remember(cfg) { HomeColors.from(cfg) }
    val contentText = panelColor(cfg.contentTextColor, Color(0xFFCCCCCC))
    val field = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { field.requestFocus() } }

    Column(Modifier.fillMaxSize().background(NovaDark).padding(horizontal = if (tv) 40.dp else 10.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
            }
            BasicTextField(
                value = vm.query,
                onValueChange = vm::onQueryChange,
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 16.sp, fontFamily = LatoRegular),
                cursorBrush = SolidColor(colors.tvHeader),
                modifier = Modifier.weight(1f).focusRequester(field).clip(RoundedCornerShape(22.dp))
                    .background(Color(0x1FFFFFFF)).padding(horizontal = 16.dp, vertical = 12.dp),
                decorationBox = { inner ->
                    if (vm.query.isEmpty()) Text("Buscar canales, películas y series", color = NovaTextDim, fontSize = 16.sp, fontFamily = LatoRegular)
                    inner()
                },
            )
        }
        Spacer(Modifier.size(10.dp))
        val q = vm.query.trim()
        when {
            vm.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFF00A8E1))
            }
            q.length < 2 -> Message("Escribe al menos 2 letras para buscar.")
            vm.channels.isEmpty() && vm.movies.isEmpty() && vm.series.isEmpty() -> Message("No se encontraron resultados para \"$q\".")
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (vm.channels.isNotEmpty()) {
                    item { Section("Canales en vivo", colors) }
                    items(vm.channels, key = { "live-${it.id}" }) { ch ->
                        ChannelResult(ch, colors) { nav.navigate(Routes.player("live", ch.id, ch.categoryId)) }
                    }
                }
                listOf("movies" to vm.movies, "series" to vm.series).forEach { (type, list) ->
                    if (list.isEmpty()) return@forEach
                    item { Section(if (type == "movies") "Películas" else "Series", colors) }
                    item(key = "row-$type") {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            items(list, key = { it.id }) { item ->
                                val open = { nav.navigate(Routes.details(type, item.id, item.categoryId)) }
                                Box(Modifier.width(if (tv) 130.dp else 105.dp)) {
                                    if (tv) PosterCard(item, contentText, 215.dp, open, null, null)
                                    else MobilePosterCard(item, contentText, open)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Message(text: String) {
    Text(text, color = NovaTextDim, fontSize = 15.sp, fontFamily = LatoRegular, modifier = Modifier.padding(16.dp))
}

@Composable
private fun Section(title: String, colors: HomeColors) {
    Text(title, color = colors.tvHeader, fontSize = 15.sp, fontFamily = LatoBold, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
}

/** Canal encontrado: logo y nombre; abre el reproductor en vivo. */
@Composable
private fun ChannelResult(ch: LiveChannel, colors: HomeColors, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (focused) colors.tvFocus else Color(0x14FFFFFF))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(model = ch.logo, contentDescription = null, contentScale = ContentScale.Fit,
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(Color(0x22FFFFFF)))
        Spacer(Modifier.width(10.dp))
        Text(ch.name, color = if (focused) colors.tvFocusText else colors.tvText, fontSize = 14.sp, fontFamily = LatoBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
