/*
 * Chooses per-device live-TV playback settings and provides a Compose player that plays a stream
 * URL through LibVLC. The device helpers compare the uppercased Build model, device and
 * manufacturer against fixed sets, and the player calls them when it builds the media and attaches
 * the view. Inside the composable, the shared LibVLC instance arrives first, a MediaPlayer is
 * built from it, the video layout is attached, and only then does the load effect create and play
 * the Media. Player events and lifecycle events update the reconnecting flag and the parent's
 * buffering and offline callbacks.
 */
package com.dalnetec.isptv.player

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodecList
import android.net.Uri
import android.os.Build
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

// Interruptor de diagnóstico para forzar VLC en cualquier equipo (no se consulta aquí).
private const val FORZAR_VLC_DIAGNOSTICO = false

// User-Agent que LibVLC envía en las peticiones HTTP (opción http-user-agent).
private const val VLC_UA = "VLC/3.0.20 LibVLC/3.0.20"

// Equipos Amazon (Fire TV) en los que se desactiva el render directo de MediaCodec
// para evitar artefactos verdes. Solo se consulta si MANUFACTURER es Amazon.
private val GREEN_SCREEN_FIRETV = setOf("AFTKA", "KARA")

// Resto de equipos (no Amazon) en los que se desactiva el render directo.
private val GREEN_SCREEN_DEVICES = setOf("INTV_ASIST")

// Equipos que deben usar SurfaceView en vez de TextureView.
private val SURFACEVIEW_DEVICES = emptySet<String>()

// Equipos que prefieren ExoPlayer en vez de LibVLC para TV en vivo.
private val EXOPLAYER_DEVICES = setOf("INTV_ASIST")

/** Devuelve true si el equipo prefiere ExoPlayer para TV en vivo (por hardware). */
fun preferExoPlayer(): Boolean {
    // Uppercasing with Locale.ROOT makes the set lookup ignore case regardless of the user's
    // locale, so a device reporting "intv_asist" still matches.
    val modelo = Build.MODEL?.uppercase(Locale.ROOT) ?: ""
    val dispositivo = Build.DEVICE?.uppercase(Locale.ROOT) ?: ""
    // Either the model or the device name is enough; the codec scan below runs only when neither
    // matches.
    if (modelo in EXOPLAYER_DEVICES || dispositivo in EXOPLAYER_DEVICES) return true

    // Equipos con decoder hardware Amlogic también prefieren ExoPlayer/MediaCodec.
    return hasAmlogicHardwareDecoder()
}

/** Detecta la presencia de un decoder Amlogic (decodificador hardware del SoC). */
private fun hasAmlogicHardwareDecoder(): Boolean {
    // The scan lists only regular codecs and matches any codec name containing the vendor string,
    // case-insensitively.
    return try {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
            info.name.contains("amlogic", ignoreCase = true)
        }
    } catch (e: Exception) {
        // If the codec list cannot be read, the device is treated as not having that decoder, so
        // ExoPlayer is not preferred on these grounds.
        false
    }
}

/**
 * TRUE si en este equipo hay que desactivar el render directo de MediaCodec
 * (opción :no-mediacodec-dr). En equipos Amazon se consulta GREEN_SCREEN_FIRETV;
 * en el resto, GREEN_SCREEN_DEVICES.
 */
fun fireTvNeedsNoDirectRendering(): Boolean {
    val modelo = Build.MODEL?.uppercase(Locale.ROOT) ?: ""
    val dispositivo = Build.DEVICE?.uppercase(Locale.ROOT) ?: ""
    // The manufacturer decides which set is consulted, so the sets never mix: a model "AFTKA" from
    // another manufacturer returns false.
    val isAmazon = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
    return if (isAmazon) {
        modelo in GREEN_SCREEN_FIRETV || dispositivo in GREEN_SCREEN_FIRETV
    } else {
        modelo in GREEN_SCREEN_DEVICES || dispositivo in GREEN_SCREEN_DEVICES
    }
}

/**
 * Elige el tipo de VLCVideoLayout por equipo. TextureView (true) en equipos Amazon y
 * en TV (leanback/televisión); SurfaceView (false) en los equipos de
 * SURFACEVIEW_DEVICES y en el resto (móvil).
 */
fun vlcUseTextureView(context: Context): Boolean {
    // Fire TV: cualquier equipo Amazon.
    if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
        // This check comes first, so SURFACEVIEW_DEVICES cannot override it for this manufacturer.
        return true
    }
    // Equipos forzados a SurfaceView.
    val modeloSv = Build.MODEL?.uppercase(Locale.ROOT) ?: ""
    val deviceSv = Build.DEVICE?.uppercase(Locale.ROOT) ?: ""
    // With SURFACEVIEW_DEVICES empty, this branch never returns, and the result depends on the
    // feature checks below.
    if (modeloSv in SURFACEVIEW_DEVICES || deviceSv in SURFACEVIEW_DEVICES) {
        return false
    }
    // Any one of the leanback or television features selects TextureView; a phone with none of
    // them gets SurfaceView.
    val paquete = context.packageManager
    return paquete.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            paquete.hasSystemFeature("android.software.leanback") ||
            paquete.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
}

/** Reproductor de TV en vivo con LibVLC sobre VLCVideoLayout. */
@Composable
fun VlcLivePlayer(
    url: String,
    modifier: Modifier = Modifier,
    // Imagen que se muestra encima cuando el canal está caído. Si viene vacía no se
    // pinta nada encima.
    offlineImageUrl: String = "",
    // Poster que se pinta de fondo bajo el vídeo.
    posterUrl: String = "",
    // Arranca el canal sin audio; al cambiar se aplica en vivo sin recargar el medio.
    muted: Boolean = false,
    // Avisa al padre de cuándo hay buffering.
    onBuffering: (Boolean) -> Unit = {},
    // Avisa al padre de cuándo el canal cae (true) o vuelve a reproducir (false).
    onOffline: (Boolean) -> Unit = {},
    // Expone el MediaPlayer al padre; recibe null cuando el player se libera.
    onPlayerReady: (MediaPlayer?) -> Unit = {},
    // Al cambiar, se vuelve a cargar el canal.
    key: Int = 0,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // libVLC lo gestiona VlcProvider; si aún no está listo se pide en segundo plano
    // y el reproductor se monta cuando llega.
    var libVLC by remember { mutableStateOf(VlcProvider.peek()) }
    // Keyed on Unit, this runs once per composition. Fetching on IO keeps LibVLC setup off the
    // main thread, and assigning the state recomposes and builds the player.
    LaunchedEffect(Unit) {
        if (libVLC == null) {
            libVLC = withContext(Dispatchers.IO) { VlcProvider.get(context) }
        }
    }
    // El reproductor solo se construye cuando libVLC está listo.
    val player = remember(libVLC) { libVLC?.let { MediaPlayer(it) } }
    // True after a playback error; it shows the offline image and is cleared by a Playing event or
    // a new load.
    var reconectando by remember { mutableStateOf(false) }

    // Se pone a true cuando el VLCVideoLayout está creado y adjuntado al player.
    var attached by remember { mutableStateOf(false) }

    // Notifica al padre del player.
    LaunchedEffect(player) { onPlayerReady(player) }

    // Carga y reproduce el canal cuando hay player, libVLC y vista adjuntada.
    LaunchedEffect(url, attached, player, key) {
        // All three guards must pass. Because `attached` is a key, the effect reruns once the view
        // factory sets it, and that run is the one that loads the channel.
        val p = player ?: return@LaunchedEffect
        val lib = libVLC ?: return@LaunchedEffect
        if (!attached) return@LaunchedEffect
        // Each new load clears the offline state and reports buffering until a Playing or
        // Buffering event updates it.
        reconectando = false
        onOffline(false)
        onBuffering(true)
        // Canal sin URL: se detiene el player y no se reproduce nada.
        if (url.isBlank()) {
            // No player event follows a blank URL, so buffering is cleared here.
            try { p.stop() } catch (_: Throwable) {}
            onBuffering(false)
            return@LaunchedEffect
        }
        // Stopping first ends the previous channel before the new media is set.
        try { p.stop() } catch (_: Throwable) {}
        val media = Media(lib, Uri.parse(url))
        // Hardware decoding is enabled but not forced, so LibVLC can still fall back to software
        // decoding.
        media.setHWDecoderEnabled(true, false)
        media.addOption(":network-caching=3000")    // network caching 3 s
        media.addOption(":live-caching=3000")       // buffer live 3 s
        media.addOption(":http-reconnect")
        media.addOption(":http-user-agent=$VLC_UA")
        // Equipos afectados: sin render directo, decode HW conservado.
        if (fireTvNeedsNoDirectRendering()) {
            media.addOption(":no-mediacodec-dr")
        }
        // Bumping `key`, say from 0 to 1 with the same URL, reruns this effect and reloads the
        // stream from here.
        p.setMedia(media)
        // setMedia keeps its own reference to the media, so this releases only the local one.
        media.release()
        // Volume is set before play so a muted channel starts silent.
        p.setVolume(if (muted) 0 else 100)          // respeta el mute recibido
        p.play()
    }

    // Aplica el mute en vivo cuando `muted` cambia con el canal ya cargado.
    LaunchedEffect(muted, player) {
        // This effect also runs when the player first appears, which duplicates the volume set in
        // the load effect harmlessly.
        try { player?.setVolume(if (muted) 0 else 100) } catch (_: Throwable) {}
    }

    // Escucha los eventos del player y lo libera al desmontarse.
    DisposableEffect(player) {
        // Without a player there is nothing to listen to, and disposal does nothing.
        val p = player ?: return@DisposableEffect onDispose {}
        p.setEventListener { event ->
            when (event.type) {
                // Any percentage below 100 counts as buffering: 42.0 gives true, 100.0 gives
                // false.
                MediaPlayer.Event.Buffering -> onBuffering(event.buffering < 100f)
                // Reproduciendo → se quita el estado de caída.
                MediaPlayer.Event.Playing -> { reconectando = false; onOffline(false); onBuffering(false); Log.i("ISPTV-PLAYER", "VLC reproduciendo") }
                // Fin del flujo: se reinicia la reproducción.
                MediaPlayer.Event.EndReached -> {
                    // Stop then play restarts the media already set on the player, so a live
                    // stream that ends reconnects to the same URL.
                    try { p.stop(); p.play() } catch (_: Throwable) {}
                }
                MediaPlayer.Event.EncounteredError -> {
                    // Caída: se marca offline y se detiene el player.
                    Log.e("ISPTV-PLAYER", "VLC error de reproduccion")
                    // The flag stays true until a Playing event or a reload clears it, so the
                    // offline image remains meanwhile.
                    reconectando = true; onOffline(true)
                    try { p.stop() } catch (_: Throwable) {}
                }
                MediaPlayer.Event.Vout -> Log.i("ISPTV-PLAYER", "VLC vout=${event.voutCount}")
                MediaPlayer.Event.ESAdded -> {
                    Log.i("ISPTV-PLAYER", "VLC pista añadida tipo=${event.esChangedType}")
                }
            }
        }
        // Teardown order: the parent is told first so it drops its reference, the listener is
        // removed so stop triggers no callbacks, and views are detached before release.
        onDispose {
            onPlayerReady(null)
            p.setEventListener(null)
            try { p.stop() } catch (_: Throwable) {}
            try { p.detachViews() } catch (_: Throwable) {}
            try { p.release() } catch (_: Throwable) {}
        }
    }

    // Ciclo de vida: al ir a segundo plano se pausa y al volver se reanuda.
    DisposableEffect(lifecycleOwner, player) {
        // The observer captures this player, so a new player disposes this observer and registers
        // a fresh one.
        val p = player
        val observer = LifecycleEventObserver { _, event ->
            if (p == null) return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_STOP -> try { p.pause() } catch (_: Throwable) {}
                // On return to the foreground, play is called only if the player is not already
                // playing, to avoid restarting playback.
                Lifecycle.Event.ON_START -> try { if (!p.isPlaying) p.play() } catch (_: Throwable) {}
                else -> {}
            }
        }
        // The observer stays registered only while this effect is active; disposal removes it so a
        // released player is never touched.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Fondo casi negro bajo el vídeo.
    Box(modifier = modifier.background(Color(0xFF05070A))) {
        // Poster de fondo bajo el vídeo.
        if (posterUrl.isNotBlank()) {
            // The poster is drawn beneath the video layout, so it shows through until video frames
            // cover it.
            AsyncImage(
                model = posterUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        // Vista de vídeo, en cuanto el player existe.
        if (player != null) {
            // The factory runs once for this view. Setting `attached` here is what lets the load
            // effect proceed.
            AndroidView(
                factory = { ctx ->
                    val layout = VLCVideoLayout(ctx)
                    player.attachViews(layout, null, false, vlcUseTextureView(ctx))
                    attached = true
                    layout
                },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Imagen de canal caído.
        if (reconectando && offlineImageUrl.isNotBlank()) {
            // Drawn last, so it sits above the video whenever an error has set the reconnecting
            // flag.
            AsyncImage(
                model = offlineImageUrl,
                contentDescription = "Canal no disponible",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
