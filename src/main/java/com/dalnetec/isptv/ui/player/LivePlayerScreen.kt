/*
 * Plays one live channel full screen and lets the viewer zap through the channels of the category
 * it was opened from. The channel list comes from the cached Home data, cut down by channelsOf,
 * and zapTarget picks the neighbour with wrap-around. Changing currentId is the single trigger:
 * the stream URL lookup and the EPG refresh loop are both keyed on it. The info bar is shown on
 * each interaction and hidden INFO_MS after the last one, driven by an incrementing tick. Input
 * comes from D-pad and channel keys on the focused root box, or on mobile from taps, vertical
 * swipes and arrow buttons.
 */
package com.dalnetec.isptv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceType
import com.dalnetec.isptv.data.home.EpgInfo
import com.dalnetec.isptv.data.home.HomeData
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.ui.details.LatoBold
import com.dalnetec.isptv.ui.details.LatoRegular
import com.dalnetec.isptv.ui.details.NovaTextDim
import com.dalnetec.isptv.ui.home.HomeColors
import com.dalnetec.isptv.ui.home.KeepScreenOnDisposer
import com.dalnetec.isptv.ui.home.MiniPlayer
import com.dalnetec.isptv.ui.theme.LocalBranding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** La barra de información se oculta sola tras este tiempo sin interacción. */
private const val INFO_MS = 5_000L

/** Listas del Home: la caché (memoria o disco) y, si no hay, la carga desde el servidor. */
internal suspend fun cachedHomeData(app: App, cfg: BrandingConfig): HomeData? =
    app.homeRepository.diskCached() ?: runCatching { app.homeRepository.loadCached(cfg) }.getOrNull()

/** "21:30" de un instante en segundos. */
internal fun hhmm(epochSec: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochSec * 1000))

/**
 * Los canales entre los que se cambia: "top" son los destacados del Home, una categoría sus canales y,
 * sin categoría, todos.
 */
private fun channelsOf(data: HomeData, cat: String): List<LiveChannel> = when (cat) {
    "top" -> data.topChannels
    "" -> data.allChannels
    else -> data.allChannels.filter { it.categoryId == cat }
}

/**
 * El canal [step] posiciones después de [id] en [list]. Los extremos dan la vuelta: tras el último
 * viene el primero y antes del primero, el último.
 */
private fun zapTarget(list: List<LiveChannel>, id: String, step: Int): LiveChannel? {
    // An empty list, for example when neither the cache nor the server gave data, yields null, so
    // zap only shows the bar.
    if (list.isEmpty()) return null
    // When the current id is not in the list, the -1 from indexOfFirst is clamped to 0. Stepping
    // then starts from the first channel: step 1 gives the second and step -1 gives the last.
    val i = list.indexOfFirst { it.id == id }.coerceAtLeast(0)
    // floorMod never returns a negative index. With 5 channels, index 0 and step -1 give
    // floorMod(-1, 5) = 4, the last one; index 4 and step 1 give 0.
    return list[Math.floorMod(i + step, list.size)]
}

/** Reproductor de un canal en vivo a pantalla completa: cambio de canal en su categoría y EPG ahora / después. */
@Composable
fun LivePlayerScreen(id: String, cat: String, nav: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    // Prefers the branding from the composition local, then the repository's current value, then a
    // default BrandingConfig.
    val cfg = LocalBranding.current ?: app.brandingRepository.branding.value ?: BrandingConfig()
    val colors = remember(cfg) { HomeColors.from(cfg) }
    val isMobile = remember { context.deviceType() == DeviceType.MOBILE }

    // This has no keys, so it loads once when the screen opens. The list then stays fixed while
    // zapping, even if the Home data changes.
    val channels by produceState(emptyList<LiveChannel>()) {
        value = cachedHomeData(app, cfg)?.let { channelsOf(it, cat) }.orEmpty()
    }
    // Saveable, so the channel reached by zapping survives recreation instead of going back to the
    // id from the route.
    var currentId by rememberSaveable { mutableStateOf(id) }
    // This is null while the list is still loading or if the id is not in it. The bar then shows
    // an empty name and no logo.
    val channel = channels.firstOrNull { it.id == currentId }
    // URL con el formato guardado; hasta tenerla, MiniPlayer no recibe nada que reproducir.
    val url by produceState("", currentId) { value = app.homeRepository.streamUrl(currentId) }
    // A fresh EpgInfo replaces the guide on every channel change, so the previous channel's
    // programme is never shown under the new name.
    var epg by remember(currentId) { mutableStateOf(EpgInfo()) }
    LaunchedEffect(currentId) {
        while (true) {
            // The wait starts from epg.stop in seconds. If the programme ends 10 minutes from now,
            // the loop waits 600,000 ms. If stop is 0 or already past, the negative value is
            // raised to 60,000 ms. The loop is cancelled when currentId changes or the screen
            // leaves.
            epg = app.homeRepository.fetchEpg(currentId)
            // Se vuelve a pedir cuando termina el programa actual, como mucho una vez por minuto.
            delay((epg.stop * 1000 - System.currentTimeMillis()).coerceAtLeast(60_000L))
        }
    }

    // This starts true, and the first run of the infoTick effect hides it after INFO_MS, so the
    // bar shows briefly on entry.
    var showInfo by remember { mutableStateOf(true) }
    // This is only an effect key. Incrementing it restarts the hide timer even when the bar is
    // already visible.
    var infoTick by remember { mutableIntStateOf(0) }
    fun poke() { showInfo = true; infoTick++ }
    // Cada interacción reinicia la espera, así la barra se oculta INFO_MS después de la última.
    LaunchedEffect(infoTick) { delay(INFO_MS); showInfo = false }
    // zap always pokes, so even with no channel to move to, the viewer still gets feedback.
    fun zap(step: Int) {
        zapTarget(channels, currentId, step)?.let { currentId = it.id }
        poke()
    }

    // La pantalla no se apaga mientras se ve el canal.
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        // The returned disposer runs when the screen leaves composition or the view changes.
        KeepScreenOnDisposer(view)
    }
    MobilePlayerEffects()

    val rootFocus = remember { FocusRequester() }
    // Root focus is needed so key events reach onPreviewKeyEvent. It is wrapped so that a failed
    // focus request does not crash the screen.
    LaunchedEffect(Unit) { runCatching { rootFocus.requestFocus() } }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown is handled, so each press zaps once. Consumed keys return true;
                // anything else, such as Back, returns false and passes on.
                when (event.key) {
                    // Up and ChannelDown both move to the previous channel (-1); Down and
                    // ChannelUp both move to the next (+1).
                    Key.DirectionUp, Key.ChannelDown -> { zap(-1); true }
                    Key.DirectionDown, Key.ChannelUp -> { zap(1); true }
                    Key.DirectionCenter, Key.Enter, Key.Info -> { poke(); true }
                    else -> false
                }
            }
            .then(
                if (isMobile) {
                    Modifier
                        .pointerInput(Unit) { detectTapGestures(onTap = { if (showInfo) showInfo = false else poke() }) }
                        .pointerInput(Unit) {
                            // Deslizar hacia arriba pasa al canal siguiente; hacia abajo, al anterior.
                            var dy = 0f
                            // The threshold is one sixth of the view height. On a 1080 px tall
                            // view, an upward drag longer than 180 px zaps to the next channel,
                            // and shorter drags do nothing. dy resets at each drag start.
                            detectVerticalDragGestures(
                                onDragStart = { dy = 0f },
                                onDragEnd = { if (dy < -size.height / 6f) zap(1) else if (dy > size.height / 6f) zap(-1) },
                                onVerticalDrag = { change, delta -> change.consume(); dy += delta },
                            )
                        }
                } else {
                    // Clicking with no ripple toggles the bar: it hides at once if shown,
                    // otherwise it shows and restarts the timer.
                    Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        if (showInfo) showInfo = false else poke()
                    }
                }
            )
    ) {
        // This receives "" until the URL lookup returns. After a zap, the previous URL stays in
        // place until the new lookup finishes, because produceState keeps its last value across
        // key changes.
        MiniPlayer(url, cfg.playerBg, Modifier.fillMaxSize(), cfg.offlineImage)

        // In picture-in-picture mode the bar is never drawn, whatever showInfo says.
        if (showInfo && !PipState.inPip) {
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6000000))))
                    .padding(horizontal = if (isMobile) 16.dp else 40.dp, vertical = if (isMobile) 12.dp else 22.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The logo and its spacer appear together, only when the channel is known and
                    // has a non-blank logo.
                    if (channel != null && channel.logo.isNotBlank()) {
                        AsyncImage(model = channel.logo, contentDescription = null, contentScale = ContentScale.Fit,
                            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(Color(0x22FFFFFF)))
                        Spacer(Modifier.width(12.dp))
                    }
                    // weight(1f) gives the name and EPG the remaining width, so long titles
                    // ellipsize before the mobile arrow buttons.
                    Column(Modifier.weight(1f)) {
                        Text(channel?.name.orEmpty(), color = Color.White, fontSize = 20.sp, fontFamily = LatoBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        EpgLines(epg, colors)
                    }
                    if (isMobile) {
                        // These match the D-pad: the up arrow goes to the previous channel and the
                        // down arrow to the next.
                        IconButton(onClick = { zap(-1) }) {
                            Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Canal anterior", tint = Color.White)
                        }
                        IconButton(onClick = { zap(1) }) {
                            Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Canal siguiente", tint = Color.White)
                        }
                    }
                }
                if (!isMobile) {
                    Spacer(Modifier.height(6.dp))
                    Text("▲ ▼ cambiar canal   ·   OK información", modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = Color(0x998A93A5), fontSize = 11.sp)
                }
            }
            // The back button lives inside the showInfo block, so on mobile it is only visible
            // while the bar is.
            if (isMobile) {
                IconButton(
                    onClick = { nav.popBackStack() },
                    modifier = Modifier.align(Alignment.TopStart).padding(14.dp).background(Color(0x66000000), CircleShape)
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Color.White)
                }
            }
        }
    }
}

/** Programa en emisión con su horario y avance, y el siguiente. */
@Composable
private fun EpgLines(epg: EpgInfo, colors: HomeColors) {
    // There are three states: guide not loaded yet, loaded with no current title, or the full
    // now/next block.
    when {
        !epg.loaded -> Text("Cargando guía...", color = NovaTextDim, fontSize = 13.sp, fontFamily = LatoRegular)
        epg.title.isBlank() -> Text("Sin información de programación", color = NovaTextDim, fontSize = 13.sp, fontFamily = LatoRegular)
        else -> {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(epg.title, color = Color(0xFFD8DEE8), fontSize = 15.sp, fontFamily = LatoBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                // The time range and the progress bar both need stop > start. This also keeps the
                // progress division from dividing by zero.
                if (epg.stop > epg.start) {
                    Spacer(Modifier.width(10.dp))
                    Text("${hhmm(epg.start)} - ${hhmm(epg.stop)}", color = NovaTextDim, fontSize = 12.sp, fontFamily = LatoRegular)
                }
            }
            if (epg.stop > epg.start) {
                val now = System.currentTimeMillis() / 1000
                Spacer(Modifier.height(4.dp))
                // Progress is the elapsed fraction. With start 1000, stop 4600 and now 2800, it is
                // 1800 / 3600 = 0.5. Values before start or after stop are clamped to 0 or 1.
                LinearProgressIndicator(
                    progress = { ((now - epg.start).toFloat() / (epg.stop - epg.start)).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(3.dp),
                    color = colors.tvHeader, trackColor = Color(0x33FFFFFF),
                )
            }
            if (epg.next.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                // A nextStart of 0 is treated as unknown, so only the title is shown, without a
                // time suffix.
                val at = if (epg.nextStart > 0) " (${hhmm(epg.nextStart)})" else ""
                Text("Después: ${epg.next}$at", color = NovaTextDim, fontSize = 13.sp, fontFamily = LatoRegular,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
