/*
 * Shows sports events grouped by league, each event row offering the live channel it airs on.
 * SportsViewModel loads the sports config and cached channel list once, then turns each event's
 * channel name into a playable LiveChannel. SportsScreen reads loading, config and that map to
 * show a spinner, an error, an empty message or the league list. Colors and logo size come from
 * the panel branding. Tapping an event opens the live player only when its channel was matched.
 */
package com.dalnetec.isptv.ui.sports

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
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
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.home.matchChannel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.panel.SportsConfig
import com.dalnetec.isptv.data.panel.SportsEvent
import com.dalnetec.isptv.ui.details.LatoBold
import com.dalnetec.isptv.ui.details.LatoRegular
import com.dalnetec.isptv.ui.details.NovaDark
import com.dalnetec.isptv.ui.details.NovaTextDim
import com.dalnetec.isptv.ui.home.HomeColors
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.LocalBranding
import com.dalnetec.isptv.ui.theme.panelColor
import kotlinx.coroutines.launch

/** Deportes: las ligas y eventos del panel (config estilo ESPN, si no la de respaldo). */
class SportsViewModel(
    private val brandingRepository: BrandingRepository,
    private val home: HomeRepository,
) : ViewModel() {
    /**
     * Starts true and becomes false only after the init coroutine has set channels and config, so
     * a null config is never shown as an error before loading ends.
     */
    var loading by mutableStateOf(true); private set
    /** null: no se pudo cargar ninguna de las dos configuraciones. */
    var config by mutableStateOf<SportsConfig?>(null); private set
    /** Canal en vivo por nombre de canal de los eventos (los que se encontraron). */
    var channels by mutableStateOf<Map<String, LiveChannel>>(emptyMap()); private set

    /**
     * Runs once per ViewModel instance: viewModel() keeps the same instance for this back-stack
     * entry across recompositions, and the job is cancelled when the ViewModel is cleared.
     */
    init {
        viewModelScope.launch {
            // A null result is kept as is and later selects the connection-error message.
            val cfg = brandingRepository.loadSports()
            // If loading the cached Home data throws, the list is empty, no event gets a channel
            // and every row is shown without a play action.
            val all = runCatching { home.loadCached(brandingRepository.branding.value ?: BrandingConfig()).allChannels }
                .getOrDefault(emptyList())
            // Por nombre, como el Home busca homeTopChannels.
            channels = cfg?.leagues.orEmpty().flatMap { it.events }.map { it.channel }.distinct().mapNotNull { name ->
                matchChannel(all, name)?.let { name to it }
            }.toMap()
            // Set after channels and before loading, so when the list first renders the lookup map
            // is already filled.
            config = cfg
            loading = false
        }
    }
}

@Composable
fun SportsScreen(nav: NavController) {
    val app = LocalContext.current.applicationContext as App
    // The factory passes the App's repositories.
    val vm: SportsViewModel = viewModel(factory = viewModelFactory {
        initializer { SportsViewModel(app.brandingRepository, app.homeRepository) }
    })
    // Without panel branding in the composition, the default BrandingConfig supplies every color
    // and size below.
    val cfg = LocalBranding.current ?: BrandingConfig()
    val colors = remember(cfg) { HomeColors.from(cfg) }
    // A blank panel value is replaced by a default hex string, and an unparsable one falls back
    // through panelColor to the same color.
    val title = panelColor(cfg.sportsTitleColor.ifBlank { "#FFFFFF" }, Color.White)
    val focus = panelColor(cfg.sportsFocusColor.ifBlank { "#E9EDF2" }, Color(0xFFE9EDF2))
    // Non-positive sizes mean "unset": for example, sportsLogoW = 0 gives 36.dp, and 48 gives
    // 48.dp.
    val logoW = (cfg.sportsLogoW.takeIf { it > 0 } ?: 36).dp
    val logoH = (cfg.sportsLogoH.takeIf { it > 0 } ?: 36).dp

    Column(Modifier.fillMaxSize().background(NovaDark).padding(horizontal = 10.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
            }
            Text("Deportes", color = title, fontSize = 20.sp, fontFamily = LatoBold)
        }
        val sports = vm.config
        // Order matters: loading is checked first, so a still-null config shows the spinner rather
        // than the error message.
        when {
            vm.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFF00A8E1))
            }
            sports == null -> Message("No se pudo cargar la programación deportiva.\nVerifica tu conexión.")
            sports.leagues.isEmpty() -> Message("No hay eventos deportivos programados.")
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(horizontal = 6.dp)) {
                // Header keys use the league index, so two leagues with the same name still get
                // distinct keys.
                sports.leagues.forEachIndexed { i, league ->
                    item(key = "league-$i") {
                        Row(Modifier.padding(top = 12.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (league.logo.isNotBlank()) {
                                AsyncImage(model = league.logo, contentDescription = null, contentScale = ContentScale.Fit,
                                    modifier = Modifier.size(logoW, logoH))
                                Spacer(Modifier.width(10.dp))
                            }
                            Text(league.name, color = title, fontSize = 18.sp, fontFamily = LatoBold)
                        }
                    }
                    items(league.events) { ev ->
                        val ch = vm.channels[ev.channel]
                        // Events whose channel name had no match get a null ch, and the click does
                        // nothing.
                        EventRow(ev, ch, focus, colors) { ch?.let { nav.navigate(Routes.player("live", it.id, it.categoryId)) } }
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

/** Evento: hora, partido y canal; con el canal encontrado entre los en vivo, lo abre. */
@Composable
private fun EventRow(ev: SportsEvent, ch: LiveChannel?, focus: Color, colors: HomeColors, onClick: () -> Unit) {
    // Focus is tracked locally to swap background and text colors when the D-pad lands on the row.
    var focused by remember { mutableStateOf(false) }
    val text = if (focused) colors.tvFocusText else colors.tvText
    // clickable is added only when a channel was matched, so unmatched rows have no click handler.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (focused) focus else Color(0x14FFFFFF))
            .onFocusChanged { focused = it.isFocused }
            .then(if (ch != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The time uses the focus color normally but the text color when focused, because the
        // focused background is that same focus color.
        Text(ev.time, color = if (focused) text else focus, fontSize = 14.sp, fontFamily = LatoBold, modifier = Modifier.width(52.dp))
        Column(Modifier.weight(1f)) {
            Text(ev.title, color = text, fontSize = 14.sp, fontFamily = LatoBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (ev.channel.isNotBlank()) {
                // A matched channel shows its own name at 0.75 alpha; an unmatched one shows the
                // event's raw channel text dimmed to 0.45.
                Text(ch?.name ?: ev.channel, color = text.copy(alpha = if (ch != null) 0.75f else 0.45f), fontSize = 12.sp,
                    fontFamily = LatoRegular, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (ch != null) Icon(Icons.Default.PlayArrow, contentDescription = "Ver en ${ch.name}", tint = text)
    }
}
