package com.dalnetec.isptv.player

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage

/**
 * Reproductor de TV en vivo que pasa la fuente por un relay VLC local ([VlcRelay]).
 *
 * Flujo: se arranca el relay contra [sourceUrl] y se espera a que esté listo; entonces
 * Media3 ([ExoLivePlayer]) reproduce la URL local del relay. Mientras tanto se muestra el póster.
 * Si el relay no arranca a tiempo se avisa con `onOffline(true)` y `onExhausted`.
 */
@Composable
fun RelayLivePlayer(
    sourceUrl: String,
    modifier: Modifier = Modifier,
    offlineUrl: String = "",
    posterUrl: String = "",
    onExhausted: (() -> Unit)? = null,
    onBuffering: (Boolean) -> Unit = {},
    onOffline: (Boolean) -> Unit = {},
    retryKey: Int = 0
) {
    val ctx = LocalContext.current
    // Kept per sourceUrl, so a retryKey change calls start again on the same relay.
    val relay = remember(sourceUrl) { VlcRelay(ctx) }
    var relayReady by remember(sourceUrl) { mutableStateOf(false) }

    // Reruns on a new source or a new retryKey; clearing relayReady first removes the Media3
    // player so it never reads a relay that is restarting.
    LaunchedEffect(sourceUrl, retryKey) {
        relayReady = false
        onOffline(false)
        onBuffering(true)
        // A blank source leaves buffering reported as true and the poster showing, and never
        // reports offline.
        if (sourceUrl.isBlank()) return@LaunchedEffect
        Log.i("ISPTV-PLAYER", "Relay VLC arrancando -> $sourceUrl")
        relay.start(sourceUrl)
        val ok = relay.awaitReady()
        Log.i("ISPTV-PLAYER", "Relay VLC ${if (ok) "listo" else "no arranco a tiempo"}")
        relayReady = ok
        // A failed start is reported once; nothing retries until retryKey or sourceUrl changes.
        if (!ok) { onOffline(true); onExhausted?.invoke() }
    }

    // Al salir de la composición (o cambiar de relay) se detiene el relay.
    DisposableEffect(relay) { onDispose { relay.stop() } }

    // Media3 is composed only after awaitReady succeeds, so it never opens the local URL before
    // the relay serves it.
    if (relayReady) {
        // Una ÚNICA URL local: la del relay.
        ExoLivePlayer(
            listOf(relay.localUrl),
            modifier,
            offlineUrl,
            posterUrl,
            onExhausted = onExhausted,
            onBuffering = onBuffering,
            onOffline = onOffline,
            retuneTick = retryKey,
            renderTimeoutMs = 25_000L
        )
    } else {
        Box(modifier.background(Color(0xFF05070A)), contentAlignment = Alignment.TopStart) {
            if (posterUrl.isNotBlank()) {
                AsyncImage(model = posterUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
    }
}
