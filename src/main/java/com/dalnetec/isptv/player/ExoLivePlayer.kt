package com.dalnetec.isptv.player

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * Minireproductor sin controles para las tarjetas de la cuadrícula. Usa [PlayerFactory]
 * y prueba cada variante de [urls] en orden; si ninguna pinta un fotograma antes de
 * [renderTimeoutMs], muestra la imagen offline e invoca [onExhausted].
 */
@Composable
fun ExoLivePlayer(
    urls: List<String>,
    modifier: Modifier = Modifier,
    offlineUrl: String = "",
    posterUrl: String = "",
    muted: Boolean = false,
    onExhausted: (() -> Unit)? = null,
    onBuffering: (Boolean) -> Unit = {},
    onOffline: (Boolean) -> Unit = {},
    retuneTick: Int = 0,
    renderTimeoutMs: Long = 7_000L
) {
    val context = LocalContext.current
    // The player is built once and kept across recompositions. Setting playWhenReady here means
    // each prepare() in the loading effect starts playback without another call. The listener
    // effect below releases it.
    val player = remember {
        PlayerFactory.create(context).apply { playWhenReady = true }
    }

    var showOffline by remember { mutableStateOf(false) }
    // Position in urls of the variant being tried. The loading effect advances it on timeout or
    // error. It returns to 0 when the url list changes or retuneTick is bumped.
    var index by remember { mutableStateOf(0) }
    var rendered by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var kick by remember { mutableStateOf(false) }

    // Joining the urls means a new list with the same contents keeps the current key, so loading
    // does not restart.
    val key = urls.joinToString("|")
    LaunchedEffect(key) { index = 0 }
    // A tick of 0 is skipped, so the first composition does not reset index. Any later positive
    // change restarts from the first variant.
    LaunchedEffect(retuneTick) { if (retuneTick > 0) index = 0 }

    // Each change of key, index or retuneTick cancels the running wait loop and starts a new one.
    // Because of that, the index++ below is what launches the next variant. If urls is empty,
    // getOrNull returns null: the player stops and no offline fallback is shown.
    LaunchedEffect(key, index, retuneTick) {
        val url = urls.getOrNull(index)
        if (url.isNullOrBlank()) {
            player.stop()
            return@LaunchedEffect
        }
        showOffline = false
        onOffline(false)
        rendered = false
        failed = false
        onBuffering(true)
        Log.i("ISPTV-PLAYER", "Exo mini variante ${index + 1}/${urls.size} -> $url")
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()

        // Espera el primer fotograma; cada segundo alterna `kick` para forzar una recomposición.
        var elapsed = 0L
        // The rendered and failed flags are set by the player listener, so either one ends the
        // wait early. Time only advances in 250 ms steps. With 7000 ms this gives 28 steps, and at
        // every full second kick pulses for 50 ms that elapsed does not count, so the real wait is
        // about 7.35 s. A timeout of 7100 rounds up to 7250.
        while (elapsed < renderTimeoutMs && !rendered && !failed) {
            delay(250)
            elapsed += 250
            if (elapsed % 1000 == 0L) {
                kick = true
                delay(50)
                kick = false
            }
        }

        // A failed variant is also not rendered, so a player error moves to the next url right
        // away instead of waiting out the timeout.
        if (!rendered) {
            if (index < urls.lastIndex) {
                Log.w("ISPTV-PLAYER", "Exo mini sin video, probando siguiente variante")
                index++
            } else {
                Log.w("ISPTV-PLAYER", "Exo mini sin video en ninguna variante, cambiando a libVLC")
                // This branch is reached only after the last variant. It raises the offline
                // overlay and reports exhaustion to the caller.
                showOffline = true
                onOffline(true)
                onBuffering(false)
                onExhausted?.invoke()
            }
        }
    }

    LaunchedEffect(muted) { player.volume = if (muted) 0f else 1f }

    // The effect is keyed on the remembered player, so the listener is attached once. Disposal
    // also releases the player, which must not be used after this composable leaves.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e("ISPTV-PLAYER", "Exo mini ERROR: ${error.errorCodeName}")
                failed = true
            }
            override fun onPlaybackStateChanged(state: Int) {
                // READY only hides the overlay. Only onRenderedFirstFrame sets rendered and so
                // stops the wait loop.
                if (state == Player.STATE_READY) { showOffline = false; onOffline(false) }
                Log.i("ISPTV-PLAYER", "Exo mini estado=$state")
            }
            override fun onRenderedFirstFrame() {
                rendered = true
                showOffline = false
                onOffline(false)
                onBuffering(false)
                Log.i("ISPTV-PLAYER", "Exo mini PRIMER FOTOGRAMA PINTADO")
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                Log.i("ISPTV-PLAYER", "Exo mini video ${videoSize.width}x${videoSize.height}")
            }
            override fun onTracksChanged(tracks: Tracks) {
                for (group in tracks.groups) {
                    for (i in 0 until group.length) {
                        val f = group.getTrackFormat(i)
                        // Formats without a sample MIME type are skipped. Only audio and video
                        // tracks are logged.
                        val mime = f.sampleMimeType ?: continue
                        if (mime.startsWith("video") || mime.startsWith("audio")) {
                            Log.i(
                                "ISPTV-PLAYER",
                                "Exo mini pista ${f.sampleMimeType} codecs=${f.codecs} " +
                                    "soportada=${group.isTrackSupported(i)} elegida=${group.isTrackSelected(i)}"
                            )
                        }
                    }
                }
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener); player.release() }
    }

    val lifecycle = LocalLifecycleOwner.current
    // Playback pauses on ON_STOP and resumes on ON_START, while the player stays prepared in
    // between.
    DisposableEffect(lifecycle, player) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> player.playWhenReady = false
                Lifecycle.Event.ON_START -> player.playWhenReady = true
                else -> Unit
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }

    // Later children draw on top: the poster, then the video surface, then the offline image over
    // everything.
    Box(modifier = modifier.background(Color(0xFF05070A)), contentAlignment = Alignment.TopStart) {
        if (posterUrl.isNotBlank()) {
            AsyncImage(
                model = posterUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        AndroidView(
            factory = { ctx ->
                PlayerFactory.createPlayerView(ctx).apply {
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    isFocusable = false
                    this.player = player
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.player = player }
        )
        if (kick) {
            // The box is empty and transparent. It exists only so that toggling kick changes the
            // composed tree.
            Box(modifier = Modifier.background(Color.Transparent))
        }
        // The offline image needs both the flag and a non-blank url. Without a url, exhaustion
        // leaves only the poster and the video area.
        if (showOffline && offlineUrl.isNotBlank()) {
            AsyncImage(
                model = offlineUrl,
                contentDescription = "Canal no disponible",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
