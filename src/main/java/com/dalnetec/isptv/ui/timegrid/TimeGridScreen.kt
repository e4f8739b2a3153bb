/*
 * Draws a TV guide grid: channels from the cached Home data down the side, and a 12-hour window of
 * time across, starting at the current half hour. Each channel's short EPG is fetched with at most
 * three requests at once and stored by channel id. Program start and stop seconds become x offsets
 * at 4.dp per minute through xOf. The hour header and every program row share one horizontal
 * ScrollState, so they scroll as one. A minute ticker moves the "now" marker, and clicking a
 * channel or any of its programs opens that channel live.
 */
package com.dalnetec.isptv.ui.timegrid

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceType
import com.dalnetec.isptv.data.home.HomeRepository.EpgProgram
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.ui.details.LatoBold
import com.dalnetec.isptv.ui.details.LatoRegular
import com.dalnetec.isptv.ui.details.NovaDark
import com.dalnetec.isptv.ui.details.NovaTextDim
import com.dalnetec.isptv.ui.home.HomeColors
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.player.cachedHomeData
import com.dalnetec.isptv.ui.player.hhmm
import com.dalnetec.isptv.ui.theme.LocalBranding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 1800 s per header label; labels fall every 30 × 4 = 120.dp.
 */
private const val SLOT_SEC = 30 * 60L          // una columna de la cabecera
/**
 * 43200 s, or 720 minutes, so each row is 720 × 4 = 2880.dp wide.
 */
private const val WINDOW_SEC = 12 * 3600L      // lo que abarca la guía desde su inicio
/**
 * With start at 18:00, a program beginning at 18:45 lands at xOf = 45 × 4 = 180.dp.
 */
private val PER_MIN = 4.dp                     // ancho de un minuto
private val CHANNEL_W = 124.dp
private val ROW_H = 58.dp

/** x de un instante en la guía que empieza en [start]. */
private fun xOf(sec: Long, start: Long): Dp = PER_MIN * ((sec - start) / 60f)

/**
 * Guía TV: los canales del Home a un lado y el tiempo a lo ancho, con los programas del EPG corto de
 * cada canal según su inicio y fin y una marca en "ahora"; elegir un programa o un canal lo reproduce.
 */
@Composable
fun TimeGridScreen(nav: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    // Falls back from the composition local to the repository's current branding, then to
    // defaults.
    val cfg = LocalBranding.current ?: app.brandingRepository.branding.value ?: BrandingConfig()
    val colors = remember(cfg) { HomeColors.from(cfg) }
    val isMobile = remember { context.deviceType() == DeviceType.MOBILE }

    // null hasta tener las listas del Home.
    val loaded by produceState<List<LiveChannel>?>(null) { value = cachedHomeData(app, cfg)?.allChannels.orEmpty() }
    // While loading, loaded is null and channels is empty; if cachedHomeData yields null, loaded
    // becomes an empty list, which later selects the error text.
    val channels = loaded.orEmpty()
    // Programas por canal; sin entrada mientras se piden.
    val programs = remember { mutableStateMapOf<String, List<EpgProgram>>() }
    // Keyed on channels: when the list goes from empty to loaded, the effect restarts and its
    // child launches are tied to it.
    LaunchedEffect(channels) {
        // Como en el Home: como mucho 3 peticiones de EPG a la vez.
        val permits = Semaphore(3)
        // With 10 channels, three fetches run, and each of the others waits for a permit to free
        // up.
        channels.forEach { ch -> launch { permits.withPermit { programs[ch.id] = app.homeRepository.fetchEpgPrograms(ch.id) } } }
    }
    // La guía empieza en la media hora en curso; la marca de "ahora" avanza cada minuto.
    val start = remember { System.currentTimeMillis() / 1000 / SLOT_SEC * SLOT_SEC }
    // The start just above floors to the half hour by integer division: 18:47:10 becomes 18:30:00,
    // and it stays fixed while the screen lives. now begins at the current second.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // The loop ends only when the effect leaves the composition, which cancels the delay.
    LaunchedEffect(Unit) { while (true) { delay(60_000); now = System.currentTimeMillis() / 1000 } }

    // One state shared by the header and all ProgramRows keeps the hour labels aligned with the
    // programs.
    val scroll = rememberScrollState()
    val firstFocus = remember { FocusRequester() }
    // En TV el foco empieza en el primer canal, para que el mando tenga dónde moverse.
    LaunchedEffect(channels) {
        // The 50 ms delay gives the first row time to be composed; if the requester is still not
        // attached, the failure is ignored.
        if (!isMobile && channels.isNotEmpty()) { delay(50); runCatching { firstFocus.requestFocus() } }
    }
    fun open(ch: LiveChannel) = nav.navigate(Routes.player("live", ch.id, ch.categoryId))

    Column(Modifier.fillMaxSize().background(NovaDark)) {
        Row(Modifier.fillMaxWidth().background(colors.sidebarBg).padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The back button appears only on mobile.
            if (isMobile) {
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = colors.sidebarText)
                }
            }
            Text("Guía TV", color = Color.White, fontSize = 20.sp, fontFamily = LatoBold, modifier = Modifier.padding(start = 6.dp))
        }
        // Cabecera de horas, desplazada junto con las filas.
        Row(Modifier.fillMaxWidth().height(28.dp)) {
            // Matches the channel column width, so hour labels sit above the program area.
            Spacer(Modifier.width(CHANNEL_W))
            Box(Modifier.weight(1f).fillMaxHeight().horizontalScroll(scroll)) {
                Box(Modifier.width(xOf(start + WINDOW_SEC, start)).fillMaxHeight()) {
                    // 24 labels, at 0, 120, 240 … 2760.dp, each nudged 6.dp right.
                    for (t in start until start + WINDOW_SEC step SLOT_SEC) {
                        Text(hhmm(t), color = NovaTextDim, fontSize = 12.sp, fontFamily = LatoRegular,
                            modifier = Modifier.offset(x = xOf(t, start) + 6.dp).align(Alignment.CenterStart))
                    }
                    NowMarker(now, start, colors.tvHeader)
                }
            }
        }
        // Shown only after loading has finished with no channels; while loaded is null nothing is
        // shown here.
        if (loaded?.isEmpty() == true) {
            Text("No se pudo cargar la lista de canales.", color = NovaTextDim, fontSize = 14.sp, fontFamily = LatoRegular,
                modifier = Modifier.padding(16.dp))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(channels.size, key = { channels[it].id }) { i ->
                val ch = channels[i]
                Row(Modifier.fillMaxWidth().height(ROW_H).padding(vertical = 2.dp)) {
                    // Only the first row gets the FocusRequester used for the initial TV focus.
                    ChannelCell(ch, colors, if (i == 0) firstFocus else null) { open(ch) }
                    // programs[ch.id] stays null until that channel's fetch has stored a result,
                    // which ProgramRow shows as loading.
                    ProgramRow(programs[ch.id], start, now, scroll, colors) { open(ch) }
                }
            }
        }
    }
}

@Composable
private fun NowMarker(now: Long, start: Long, color: Color) {
    // Because start never moves, the marker disappears once now passes the 12-hour window.
    if (now in start until start + WINDOW_SEC) {
        Box(Modifier.offset(x = xOf(now, start)).width(2.dp).fillMaxHeight().background(color))
    }
}

@Composable
private fun ChannelCell(ch: LiveChannel, colors: HomeColors, focusRequester: FocusRequester?, onClick: () -> Unit) {
    // Focus state drives the highlight background and text color.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier.width(CHANNEL_W).fillMaxHeight().padding(horizontal = 4.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .clip(RoundedCornerShape(6.dp))
            .background(if (focused) colors.tvFocus else Color(0x14FFFFFF))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(model = ch.logo, contentDescription = null, contentScale = ContentScale.Fit,
            modifier = Modifier.size(30.dp).clip(RoundedCornerShape(4.dp)).background(Color(0x22FFFFFF)))
        Spacer(Modifier.width(6.dp))
        Text(ch.name, color = if (focused) colors.tvFocusText else colors.tvText, fontSize = 13.sp, fontFamily = LatoBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** Los programas de un canal en la ventana de la guía, o por qué no hay. */
@Composable
private fun ProgramRow(list: List<EpgProgram>?, start: Long, now: Long, scroll: ScrollState, colors: HomeColors, onClick: () -> Unit) {
    val end = start + WINDOW_SEC
    Box(Modifier.fillMaxHeight().horizontalScroll(scroll)) {
        Box(Modifier.width(xOf(end, start)).fillMaxHeight()) {
            // Keeps programs that overlap the window and have a positive length; a program ending
            // exactly at start, or one with stop ≤ start, is dropped.
            val shown = list.orEmpty().filter { it.stop > start && it.start < end && it.stop > it.start }
            if (shown.isEmpty()) {
                // A null list means not fetched yet; an empty or fully filtered list means no
                // data.
                Text(if (list == null) "Cargando guía..." else "Sin información de programación",
                    color = NovaTextDim, fontSize = 13.sp, fontFamily = LatoRegular,
                    modifier = Modifier.align(Alignment.CenterStart).padding(start = 10.dp))
            }
            shown.forEach { p ->
                val from = maxOf(p.start, start); val to = minOf(p.stop, end)
                // A program is on air when start ≤ now < stop. Every cell opens the channel
                // itself, not a specific program.
                ProgramCell(p, xOf(from, start), xOf(to, from), p.start <= now && now < p.stop, colors, onClick)
            }
            // Drawn after the cells so the marker sits on top of them.
            NowMarker(now, start, colors.tvHeader)
        }
    }
}

@Composable
private fun ProgramCell(p: EpgProgram, x: Dp, w: Dp, onAir: Boolean, colors: HomeColors, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Cells share one Box, so the offset alone places each one along the time axis.
    Column(
        Modifier.offset(x = x).width(w).fillMaxHeight().padding(end = 2.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (focused) colors.tvFocus else if (onAir) Color(0x2EFFFFFF) else Color(0x14FFFFFF))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        Text(p.title, color = if (focused) colors.tvFocusText else colors.tvText, fontSize = 13.sp, fontFamily = LatoBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Times come from the program's own start and stop, not the clamped ones, so a cut-off
        // cell still shows its full span.
        Text("${hhmm(p.start)} - ${hhmm(p.stop)}", color = if (focused) colors.tvFocusText else NovaTextDim,
            fontSize = 11.sp, fontFamily = LatoRegular, maxLines = 1)
    }
}
