package com.dalnetec.isptv.ui.player

import androidx.activity.compose.BackHandler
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
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.R
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceType
import com.dalnetec.isptv.player.PlayerFactory
import com.dalnetec.isptv.ui.details.NovaTextDim
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The periodic save interval. Progress since the last save or dispose is at most 10 s.
 */
private const val POSITION_SAVE_MS = 10_000L

/** Pantalla reproductora para películas (VOD) y episodios de series. */
@Composable
fun VodPlayerScreen(
    type: String,            // "vod" para películas; cualquier otro valor, episodio
    id: String,              // id de la película o del episodio
    ext: String,             // extensión del archivo
    navController: NavController,
    seriesId: String = ""
) {
    val context = LocalContext.current
    // The application class must be App, or this cast throws.
    val app = context.applicationContext as App
    // Clave para guardar y recuperar el punto de reanudación.
    val posKey = (if (type == "vod") "vod-" else "ep-") + id

    // Registra el contenido en el historial de visionado; para episodios se guarda la serie.
    LaunchedEffect(Unit) {
        // Episodes with a blank seriesId are not added to the history.
        if (type == "vod") app.sessionStore.addToWatchHistory("movies", id)
        else if (seriesId.isNotBlank()) app.sessionStore.addToWatchHistory("series", seriesId)
    }

    // The URL starts as an empty string. The preparation effect waits until it is non-blank.
    val url by produceState(initialValue = "") {
        value = if (type == "vod") app.contentRepository.movieUrl(id, ext)
        else app.contentRepository.episodeUrl(id, ext)
    }
    // "pending" marks a preference that has not been read yet. first() reads a single value, so a
    // later change to the setting does not affect this screen.
    val playerType by produceState(initialValue = "pending") {
        value = app.sessionStore.playerType.first()
    }
    // A single player exists for the lifetime of the screen, and it starts playing as soon as it
    // is prepared.
    val player: ExoPlayer = remember {
        PlayerFactory.create(context).apply { playWhenReady = true }
    }

    // Cuando se conocen la URL y la preferencia de reproductor, se prepara la reproducción.
    // Si elige VLC y la app externa se abre, se sale de la pantalla.
    LaunchedEffect(url, playerType) {
        // Nothing is prepared until both the URL and the player preference have been loaded. The
        // effect reruns when either one changes.
        if (url.isBlank() || playerType == "pending") return@LaunchedEffect
        // VLC only takes over when the launch returns true. If the external app cannot be opened,
        // execution falls through to the built-in player.
        if (playerType == "vlc" && ExternalPlayer.launch(context, url, "")) {
            // This player never receives a media item on this path. It is stopped before leaving
            // the screen.
            player.stop()
            navController.popBackStack()
            return@LaunchedEffect
        }
        // Reproductor integrado (ExoPlayer): reanuda donde se quedó.
        val saved = app.sessionStore.getPosition(posKey)
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        // A saved position of 60 s or less is ignored and playback starts from zero. For example,
        // 45_000 starts at 0, while 75_000 resumes at 1:15. The seek comes after setMediaItem and
        // prepare so that it applies to the new item.
        if (saved > 60_000L) player.seekTo(saved)
    }

    // Guarda la posición periódicamente y al salir de la pantalla.
    LaunchedEffect(player) {
        while (true) {
            delay(POSITION_SAVE_MS)
            // The loop is cancelled when the screen leaves composition. The final save is done in
            // onDispose.
            persistPosition(app, posKey, player.currentPosition, player.duration)
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            // The position is saved before release, because the player's position and duration can
            // no longer be read once it is released. This is the only release of the player
            // remembered above.
            persistPosition(app, posKey, player.currentPosition, player.duration)
            player.release()
        }
    }

    // Mantiene la pantalla encendida mientras se reproduce vídeo.
    val view = LocalView.current
    DisposableEffect(Unit) {
        // The flag is cleared on dispose so the screen can sleep again after leaving.
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Pausa/reanuda con el ciclo de vida.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set by the HUD's pause (see togglePause below); a video the user paused stays paused on resume.
    var paused by remember { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // In picture-in-picture, playback continues when the activity pauses. On
                    // resume, play() is called unless the user paused through the HUD.
                    if (!PipState.inPip) player.pause()
                }
                Lifecycle.Event.ON_RESUME -> {
                    if (!paused) player.play()
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // These values are computed once per composition entry and are not re-read on recomposition.
    val isMobile = remember { context.deviceType() == DeviceType.MOBILE }
    val activity = remember { context.findActivity() }

    // Efectos del reproductor propios de móvil.
    MobilePlayerEffects()

    var locked by remember { mutableStateOf(false) }
    var unlockHint by remember { mutableStateOf(false) } // mostrar "Toca para desbloquear"
    // --- Gestos táctiles (brillo / volumen) ---
    var gestureKind by remember { mutableStateOf("") } // "vol" | "bright" | ""
    var gestureLevel by remember { mutableStateOf(0f) }
    var gestureTick by remember { mutableStateOf(0) }  // para reiniciar el ocultado

    // The key only changes on false→true, so further taps while the hint is showing do not extend
    // its 3 s.
    LaunchedEffect(unlockHint) { if (unlockHint) { delay(3000); unlockHint = false } }
    // gestureTick changes on every drag step, which restarts this effect. The gesture HUD
    // therefore disappears 900 ms after the last movement.
    LaunchedEffect(gestureTick) { if (gestureKind.isNotEmpty()) { delay(900); gestureKind = "" } }

    // --- HUD de control remoto ---
    var controls by remember { mutableStateOf(true) }
    var lastInteraction by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var showAudio by remember { mutableStateOf(false) }
    var showSubs by remember { mutableStateOf(false) }

    // Muestra los controles y reinicia el temporizador de ocultado.
    fun poke() {
        controls = true
        lastInteraction = System.currentTimeMillis()
    }

    fun seekBy(deltaMs: Long) {
        // The target is clamped at 0 so a rewind near the start does not seek to a negative
        // position.
        player.seekTo((player.currentPosition + deltaMs).coerceAtLeast(0L))
        poke()
    }

    fun togglePause() {
        // paused tracks only changes made through this HUD. It decides the icon and whether the
        // controls auto-hide.
        paused = !paused
        if (paused) player.pause() else player.play()
        poke()
    }

    // Ocultar controles a los ~4s de inactividad.
    LaunchedEffect(controls, lastInteraction, paused) {
        if (controls && !paused) {
            delay(4_000)
            // The effect restarts on every change of its keys, so any poke restarts the 4 s wait.
            // The 3900 threshold leaves 100 ms of slack for timer granularity. While paused, the
            // controls never auto-hide.
            if (System.currentTimeMillis() - lastInteraction >= 3900) controls = false
        }
    }

    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    // Sondeo de posición para la barra de progreso.
    LaunchedEffect(player) {
        while (true) {
            positionMs = player.currentPosition
            // C.TIME_UNSET is mapped to 0 while the duration is unknown. The progress bar then
            // stays at 0 and the time label does not show a negative value.
            durationMs = player.duration.let { if (it == C.TIME_UNSET) 0L else it }
            delay(500)
        }
    }

    // Back closes things in priority order: dialogs first, then the unlock hint, then the
    // controls. It only leaves the screen when nothing is showing.
    BackHandler {
        when {
            showAudio -> showAudio = false
            showSubs -> showSubs = false
            locked -> unlockHint = true
            controls -> controls = false // si ve controles, Atrás los oculta en vez de salir
            else -> navController.popBackStack()
        }
    }

    val rootFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val interaction = remember { MutableInteractionSource() }

    // Foco inicial en la raíz para recibir las teclas del mando.
    LaunchedEffect(Unit) { runCatching { rootFocus.requestFocus() } }
    LaunchedEffect(controls) {
        // The short delay lets the HUD compose, so playFocus is attached before focus is
        // requested. When the controls hide, focus goes back to the root so keys are still
        // received.
        delay(50)
        if (controls) runCatching { playFocus.requestFocus() }
        else runCatching { rootFocus.requestFocus() }
    }
    // Sin diálogos de pistas abiertos y con los controles visibles, se reenfoca el botón de pausa.
    LaunchedEffect(showAudio, showSubs) {
        // After a track dialog closes with the controls still visible, focus returns to the pause
        // button.
        if (!showAudio && !showSubs && controls) {
            delay(50)
            runCatching { playFocus.requestFocus() }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .focusable()
            // Control con el MANDO mientras se reproduce.
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown is handled, so a press acts once and not again on release.
                when (event.key) {
                    Key.MediaPlayPause -> { togglePause(); true }
                    // The dedicated keys only play or only pause.
                    Key.MediaPlay -> { if (paused) togglePause() else poke(); true }
                    Key.MediaPause -> { if (!paused) togglePause() else poke(); true }
                    Key.MediaRewind -> { seekBy(-30_000); true }
                    Key.MediaFastForward, Key.MediaNext -> { seekBy(30_000); true }
                    // The Menu key opens the audio selector.
                    Key.Menu -> { showAudio = true; poke(); true }
                    // While the controls are hidden, the first D-pad or OK press only reveals them
                    // and is consumed. It therefore never clicks or moves focus at the same time.
                    Key.DirectionCenter, Key.Enter, Key.DirectionLeft, Key.DirectionRight,
                    Key.DirectionUp, Key.DirectionDown -> {
                        // Con los controles visibles no se consume el evento,
                        // para que lo reciba el botón enfocado.
                        if (controls) {
                            // While the controls are visible, the event is not consumed, so the
                            // focused button handles it. Only the hide timer is refreshed.
                            lastInteraction = System.currentTimeMillis(); false
                        } else {
                            poke(); true
                        }
                    }
                    else -> false
                }
            }
            // Gestos táctiles (solo móvil): doble toque skip, drag vertical brillo/vol, tap → controles.
            .then(
                if (isMobile) {
                    Modifier
                        .pointerInput(locked) {
                            // The detector is keyed on locked, so locking restarts it. While
                            // locked, no tap detector is installed.
                            if (locked) return@pointerInput
                            detectTapGestures(
                                onTap = { if (controls) controls = false else poke() },
                                onDoubleTap = { off ->
                                    when {
                                        // The same thirds as the drag gesture: a double tap on the
                                        // left rewinds 10 s, on the right skips 10 s, and in the
                                        // centre toggles pause.
                                        off.x < size.width / 3f -> seekBy(-10_000)
                                        off.x > size.width * 2f / 3f -> seekBy(10_000)
                                        else -> togglePause()
                                    }
                                }
                            )
                        }
                        .pointerInput(locked) {
                            // While locked, no drag detector is installed, so brightness and
                            // volume cannot change.
                            if (locked) return@pointerInput
                            // target: -1 brillo (izq.), 1 volumen (der.), 0 nada (centro).
                            var target = 0
                            var level = 0f
                            detectVerticalDragGestures(
                                onDragStart = { off ->
                                    target = when {
                                        // The screen is split into thirds by start x: left is
                                        // brightness, right is volume, and the centre does
                                        // nothing. With a width of 1080, x < 360 is left and x >
                                        // 720 is right.
                                        off.x < size.width / 3f -> -1
                                        off.x > size.width * 2f / 3f -> 1
                                        else -> 0
                                    }
                                    level = when (target) {
                                        -1 -> activity?.currentBrightness() ?: 0.5f
                                        // The drag starts from the current system level, so the
                                        // first movement does not jump. Brightness falls back to
                                        // 0.5 when there is no activity.
                                        1 -> context.currentVolumeLevel()
                                        else -> 0f
                                    }
                                },
                                onVerticalDrag = { change, delta ->
                                    change.consume()
                                    val amount = -delta / (size.height * 0.8f) // subir = más
                                    when (target) {
                                        -1 -> {
                                            level = (level + amount).coerceIn(0f, 1f)
                                            activity?.setBrightness(level)
                                            gestureKind = "bright"; gestureLevel = level; gestureTick++
                                        }
                                        1 -> {
                                            level = (level + amount).coerceIn(0f, 1f)
                                            context.setVolumeLevel(level)
                                            gestureKind = "vol"; gestureLevel = level; gestureTick++
                                        }
                                        else -> Unit
                                    }
                                }
                            )
                        }
                } else {
                    // On non-mobile devices, a click toggles the controls. indication = null shows
                    // no ripple.
                    Modifier.clickable(interactionSource = interaction, indication = null) {
                        if (controls) controls = false
                        else poke()
                    }
                }
            )
    ) {
        AndroidView(
            factory = { ctx -> PlayerFactory.createPlayerView(ctx).apply { useController = false; resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT; isFocusable = false; this.player = player } },
            modifier = Modifier.fillMaxSize()
        )

        // HUD de controles para el mando.
        if (controls && !PipState.inPip && !locked) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6000000))))
                    .padding(horizontal = 40.dp, vertical = 22.dp)
            ) {
                // --- Fila de botones ---
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        // Arriba y abajo no sacan el foco de la fila de botones.
                        .focusProperties { exit = { direction ->
                            if (direction == FocusDirection.Up || direction == FocusDirection.Down) FocusRequester.Cancel
                            else FocusRequester.Default
                        } },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OverlayButton(Icons.Default.Replay10, "-10s", onClick = { seekBy(-10_000) })
                    Spacer(Modifier.width(18.dp))
                    OverlayButton(
                        if (paused) Icons.Default.PlayArrow else Icons.Default.Pause,
                        if (paused) "Reanudar" else "Pausa", large = true,
                        focusRequester = playFocus,
                        onClick = { togglePause() }
                    )
                    Spacer(Modifier.width(18.dp))
                    OverlayButton(Icons.Default.Forward10, "+10s", onClick = { seekBy(10_000) })
                    Spacer(Modifier.width(40.dp))
                    OverlayButton(Icons.Default.Language, "Audio", onClick = { showAudio = true; poke() })
                    Spacer(Modifier.width(18.dp))
                    OverlayButton(Icons.Default.ClosedCaption, "Subtítulos", onClick = { showSubs = true; poke() })
                    if (isMobile) {
                        Spacer(Modifier.width(18.dp))
                        OverlayButton(Icons.Default.Lock, "Bloquear", onClick = { locked = true; controls = false })
                    }
                }

                Spacer(Modifier.height(14.dp))

                // --- Barra de progreso ---
                val progress = if (durationMs > 0) (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f) else 0f
                // Progress is a fraction clamped to 0–1, and stays 0 while the duration is
                // unknown. For example, 30 min watched of 90 min gives 0.333.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = Color(0xFFF6D400),
                    trackColor = Color(0x33FFFFFF)
                )
                Spacer(Modifier.height(6.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(formatTime(positionMs), color = Color.White, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    Text(formatTime(durationMs), color = NovaTextDim, fontSize = 13.sp)
                }

                Spacer(Modifier.height(4.dp))
                Text(
                    "◄ ► elegir   ·   OK seleccionar   ·   ⏪ ⏩ saltar 30s",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = Color(0x998A93A5),
                    fontSize = 11.sp
                )
            }
        }

        // --- Botón ATRÁS táctil (móvil, fuera del PiP) ---
        if (isMobile && controls && !locked && !PipState.inPip) {
            IconButton(
                onClick = { navController.popBackStack() },
                modifier = Modifier.align(Alignment.TopStart).padding(14.dp).background(Color(0x66000000), CircleShape)
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Color.White)
            }
        }

        // --- HUD de gesto (brillo / volumen) ---
        if (gestureKind.isNotEmpty() && !PipState.inPip) {
            Row(
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 30.dp)
                    .clip(RoundedCornerShape(20.dp)).background(Color(0xCC10141B)).padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    if (gestureKind == "vol") Icons.AutoMirrored.Filled.VolumeUp else Icons.Default.LightMode,
                    contentDescription = null, tint = Color(0xFFF6D400), modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(10.dp))
                LinearProgressIndicator(
                    progress = { gestureLevel }, modifier = Modifier.width(120.dp).height(4.dp),
                    color = Color(0xFFF6D400), trackColor = Color(0x33FFFFFF)
                )
            }
        }

        // --- Capa de bloqueo (móvil): corta el paso de toques al reproductor ---
        if (locked) {
            Box(
                modifier = Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    unlockHint = true
                }
            ) {
                if (unlockHint) {
                    Row(
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 28.dp)
                            .clip(RoundedCornerShape(22.dp)).background(Color(0xE610141B)).clickable { locked = false; unlockHint = false }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Lock, contentDescription = "Desbloquear", tint = Color(0xFFF6D400), modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Toca para desbloquear", color = Color.White, fontSize = 13.sp)
                    }
                }
            }
        }
    }

    // --- Selector de idioma de audio ---
    if (showAudio) {
        // The options are re-read from the player on every recomposition while the dialog is open.
        val options = vodTrackOptions(player, C.TRACK_TYPE_AUDIO)
        // "Automático" clears the audio overrides and re-enables the audio track type.
        TrackDialog(
            title = "Idioma de audio",
            options = options,
            emptyMessage = "Esta película no tiene pistas de audio adicionales.",
            onSelect = { applyVodTrack(player, it, C.TRACK_TYPE_AUDIO); showAudio = false },
            onDefault = {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO).setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).build()
                showAudio = false
            },
            defaultLabel = "Automático",
            onDismiss = { showAudio = false }
        )
    }

    // --- Selector de subtítulos ---
    if (showSubs) {
        val options = vodTrackOptions(player, C.TRACK_TYPE_TEXT)
        // "Desactivar" clears the text overrides and disables the subtitle track type entirely.
        TrackDialog(
            title = "Subtítulos",
            options = options,
            emptyMessage = "Esta película no tiene subtítulos disponibles.",
            onSelect = { applyVodTrack(player, it, C.TRACK_TYPE_TEXT); showSubs = false },
            onDefault = {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                showSubs = false
            },
            defaultLabel = "Desactivar",
            onDismiss = { showSubs = false }
        )
    }

}

/**
 * Registers a lifecycle observer for the player and removes it again when the effect is disposed.
 */
private fun vodPlayerLifecycleEffect(
    owner: LifecycleOwner,
    player: ExoPlayer,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Stop playback when the lifecycle owner stops.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // Only ON_STOP is handled. playWhenReady stays false on return to the foreground, so
            // playback does not resume by itself.
            Lifecycle.Event.ON_STOP -> { player.playWhenReady = false }
            else -> {}
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps the lifecycle from holding this player and invoking
    // it after the screen has left composition.
    return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

/** Reads infoShown. Invoked from the Composable content of VodPlayerScreen(). */
private fun isInfoShown(state: MutableState<Boolean>): Boolean = state.value

/** Sets infoShown to the given value. Invoked from the Composable content of VodPlayerScreen(). */
private fun setInfoShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Reads speedMenuShown. Invoked from the Composable content of VodPlayerScreen(). */
private fun isSpeedMenuShown(state: MutableState<Boolean>): Boolean = state.value

/** Sets speedMenuShown to the given value. Invoked from the Composable content of VodPlayerScreen(). */
private fun setSpeedMenuShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Reads currentTitle. Invoked from the Composable content of VodPlayerScreen(). */
private fun currentTitle(state: MutableState<String>): String = state.value

/** Reads playbackSpeed. Invoked from the Composable content of VodPlayerScreen(). */
private fun playbackSpeed(state: MutableState<Float>): Float = state.value

/** Sets playbackSpeed to the given value. Invoked from the Composable content of VodPlayerScreen(). */
private fun setPlaybackSpeed(state: MutableState<Float>, value: Float) { state.value = value }

/** Reads selectedTrack. Invoked from the Composable content of VodPlayerScreen(). */
private fun selectedTrack(state: MutableState<Int>): Int = state.value

/** Sets selectedTrack to the given value. Invoked from the Composable content of VodPlayerScreen(). */
private fun setSelectedTrack(state: MutableState<Int>, value: Int) { state.value = value }

/** Reads controlsVisible. Invoked from the Composable content of VodPlayerScreen(). */
private fun isControlsVisible(state: MutableState<Boolean>): Boolean = state.value

/** Sets controlsVisible to the given value. Invoked from the Composable content of VodPlayerScreen(). */
private fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Reads lastInteraction. Invoked from the Composable content of VodPlayerScreen(). */
private fun lastInteraction(state: MutableLongState): Long = state.longValue

/** Reads pauseIcon. Invoked from the Composable content of VodPlayerScreen(). */
private fun isPauseIconShown(state: MutableState<Boolean>): Boolean = state.value

/** Sets pauseIcon to the given value. Invoked from the Composable content of VodPlayerScreen(). */
private fun setPauseIconShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Reads subtitleMenuShown. Invoked from the Composable content of VodPlayerScreen(). */
private fun isSubtitleMenuShown(state: MutableState<Boolean>): Boolean = state.value

/** Sets subtitleMenuShown to the given value. Invoked from the Composable content of VodPlayerScreen(). */
private fun setSubtitleMenuShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Reads settingsMenu. Invoked from the Composable content of VodPlayerScreen(). */
private fun isSettingsMenuShown(state: MutableState<Boolean>): Boolean = state.value

/** Sets settingsMenu to the given value. Invoked from the Composable content of VodPlayerScreen(). */
private fun setSettingsMenuShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Shows the controls and records the time of the interaction.
 */
private fun pokeControls(controlsVisible: MutableState<Boolean>, lastInteraction: MutableLongState) {
    setControlsVisible(controlsVisible, true)
    // The time is wall-clock milliseconds, so it must be compared against System.currentTimeMillis
    // values, not uptime.
    setLastInteractionTime(lastInteraction, System.currentTimeMillis())
}

/** Toggles play/pause based on the current isPlaying state and shows the control overlay. */
private fun togglePlayback(
    player: ExoPlayer,
    pauseIcon: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) {
    // isPlaying is false while buffering even if playback was requested, so a press during
    // buffering calls play() and clears the pause icon.
    if (player.isPlaying) {
        player.pause()
        setPauseIconShown(pauseIcon, true)
    } else {
        player.play()
        setPauseIconShown(pauseIcon, false)
    }
    pokeControls(controlsVisible, lastInteraction)
}

/**
 * Jumps the playhead by offset ms. The target is raised to zero if negative and, when the duration
 * is known, kept at least 2 s before the reported end.
 */
private fun seekBy(
    player: ExoPlayer,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState,
    offset: Long,
) {
    val duration = player.duration
    var target = player.currentPosition + offset
    // This lower bound is applied before the end cap, so a backward jump past the start lands at 0
    // ms.
    if (target < 0L) target = 0L
    // C.TIME_UNSET marks an unknown duration, so the end cap is skipped there and the target is
    // only kept non-negative. With a duration of 60 000 ms, a position of 59 000 ms and an offset
    // of +10 000 ms, the target 69 000 ms is capped to 58 000 ms.
    if (duration != C.TIME_UNSET && duration > 0L) {
        val upper = duration - 2_000
        if (target > upper) target = upper
    }
    player.seekTo(target)
    pokeControls(controlsVisible, lastInteraction)
}

/** Reads seekDeadline. Invoked from the Composable content of VodPlayerScreen(). */
private fun seekDeadlineOf(state: MutableLongState): Long = state.longValue

/** Reads lastTapTime. Invoked from the Composable content of VodPlayerScreen(). */
private fun lastTapTimeOf(state: MutableLongState): Long = state.longValue

/**
 * Handles the back key: closes the subtitle menu, else the settings menu; while the info panel is
 * shown it opens the speed menu; otherwise it hides the controls, and only leaves the player when
 * none of these apply.
 */
private fun handleBack(
    controller: NavController,
    subtitleMenu: MutableState<Boolean>,
    settingsMenu: MutableState<Boolean>,
    info: MutableState<Boolean>,
    speedMenu: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
) {
    // Branch order sets the priority. One back press acts on the first matching layer only, and
    // the screen is popped only when no menu, info panel or controls are showing.
    when {
        isSubtitleMenuShown(subtitleMenu) -> setSubtitleMenuShown(subtitleMenu, false)
        isSettingsMenuShown(settingsMenu) -> setSettingsMenuShown(settingsMenu, false)
        isInfoShown(info) -> setSpeedMenuShown(speedMenu, true)
        isControlsVisible(controlsVisible) -> setControlsVisible(controlsVisible, false)
        else -> controller.popBackStack()
    }
}

/** Draws one round control button with label; the focused button inverts to white. */
@Composable
private fun OverlayButton(
    icon: ImageVector,
    label: String,
    large: Boolean = false,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // Each button remembers its own focus flag. It drives the fill, icon tint and label style
    // together, so they always switch at once.
    val focused = remember { mutableStateOf(false) }
    // Size comes before clip, and clip before background, so the fill is drawn as a circle of the
    // chosen diameter.
    var btnMod = Modifier
        .size(if (large) 54.dp else 44.dp)
        .clip(CircleShape)
        .background(if (overlayFocused(focused)) Color.White else Color(0x33000000))
    if (focusRequester != null) btnMod = btnMod.focusRequester(focusRequester)
    // onFocusChanged is placed before clickable, which supplies the focus target it reports on.
    // The optional focusRequester is added earlier in the chain so it attaches to the same target.
    btnMod = btnMod
        .onFocusChanged { setOverlayFocused(focused, it.isFocused) }
        .clickable(onClick = onClick)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = btnMod, contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(if (large) 40.dp else 28.dp),
                tint = if (overlayFocused(focused)) Color.Black else Color.White,
            )
        }
        // The label sits below the circle rather than inside it. It turns white and bold with
        // focus, since the inverted white fill applies only to the circle.
        Text(
            text = label,
            color = if (overlayFocused(focused)) Color.White else NovaTextDim,
            fontSize = 10.sp,
            fontWeight = if (overlayFocused(focused)) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Lists track options; choosing a row or Auto only calls back and never calls onDismiss, so the
 * caller closes the dialog if needed.
 */
@Composable
private fun TrackDialog(
    title: String,
    options: List<VodTrackOption>,
    emptyMessage: String,
    onSelect: (VodTrackOption) -> Unit,
    onDefault: () -> Unit,
    defaultLabel: String,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF10141B),
        titleContentColor = Color.White,
        textContentColor = Color(0xFFB6BFCE),
        title = { Text(title) },
        text = {
            if (options.isEmpty()) {
                // With no options, the default choice and Cancel still show.
                Text(emptyMessage)
            } else {
                Column {
                    options.forEach { option ->
                        var focused by remember { mutableStateOf(false) }
                        val label = if (option.selected) "${option.label}   ✓" else option.label
                        Text(
                            text = label,
                            color = when {
                                // Focus wins over selection so dark text stays readable on the
                                // light highlight.
                                focused -> Color.Black
                                option.selected -> Color.White
                                else -> Color(0xFFB6BFCE)
                            },
                            fontWeight = if (option.selected) FontWeight.Bold else FontWeight.Normal,
                            fontSize = 15.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (focused) Color(0xFFE9EDF2) else Color.Transparent)
                                .onFocusChanged { focused = it.isFocused }
                                .clickable { onSelect(option) }
                                .padding(horizontal = 12.dp, vertical = 9.dp)
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDefault) { Text(defaultLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}

// ========== Helpers ==========

private fun vodTrackOptions(player: ExoPlayer, type: Int): List<VodTrackOption> {
    val out = mutableListOf<VodTrackOption>()
    // Las etiquetas de audio usan el índice secuencial del track (desde 1)
    // y el total de tracks de ese tipo.
    val total = player.currentTracks.groups
        .filter { it.type == type }
        .sumOf { it.length }
    // Shared across all groups of this type, so numbering runs 1..total without restarting per
    // group.
    var idx = 1
    player.currentTracks.groups
        .filter { it.type == type }
        .forEach { group ->
            for (i in 0 until group.length) {
                val f = group.getTrackFormat(i)
                val label = when (type) {
                    C.TRACK_TYPE_AUDIO -> audioTrackLabel(f, idx, total)
                    else -> {
                        val lang = f.language.orEmpty()
                        // "und" is the undetermined language code, so it falls through to the
                        // format label, then to "Pista n".
                        if (lang.isNotBlank() && lang != "und") {
                            Locale(lang).getDisplayLanguage(Locale("es", "MX"))
                                .replaceFirstChar { it.uppercase() }
                        } else {
                            f.label?.takeIf { it.isNotBlank() } ?: "Pista $idx"
                        }
                    }
                }
                out += VodTrackOption(group, i, label, group.isTrackSelected(i))
                idx++
            }
        }
    return out
}

private fun applyVodTrack(player: ExoPlayer, opt: VodTrackOption, type: Int) {
    // Re-enables the type in case it was turned off, then replaces any earlier override for this
    // type with the chosen track.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(type, false)
        .setOverrideForType(TrackSelectionOverride(opt.group.mediaTrackGroup, opt.trackIndex))
        .build()
}

private fun formatTime(ms: Long): String {
    // Also covers C.TIME_UNSET, which is negative.
    if (ms <= 0L) return "0:00"
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    // Examples: 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05".
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
           else String.format(Locale.US, "%d:%02d", m, sec)
}

/**
 * Guarda la posición de un VOD. Guarda 0 si:
 * - El video terminó (pos ≥ 95% de duración) — así "Continuar viendo" no lo muestra.
 * - La posición no es positiva.
 *
 * El save es asíncrono (launch en Dispatchers.IO).
 */
private fun persistPosition(app: App, key: String, pos: Long, dur: Long) {
    // The caller does not wait for the save to finish.
    CoroutineScope(Dispatchers.IO).launch {
        // Integer math with a known positive duration, so an unknown length never counts as
        // finished. Example: dur 3,600,000 ms gives a threshold of 3,420,000 ms, and any position
        // at or past it stores 0.
        val finished = dur != C.TIME_UNSET && dur > 0L && pos >= (dur * 95 / 100)
        val toStore = if (finished || pos <= 0L) 0L else pos
        app.sessionStore.savePosition(key, toStore)
    }
}

private fun urlOf(state: State<String>) =  state.value

private fun playerTypeOf(state: State<String>) =  state.value

private fun setGestureKind(state: MutableState<String>, value: String) { state.value = value }

private fun setLastInteraction(state: MutableLongState, value: Long) { state.longValue = value }

private fun setPositionMs(state: MutableLongState, value: Long) { state.longValue = value }

private fun setDurationMs(state: MutableLongState, value: Long) { state.longValue = value }

fun handleVodBack(controller: NavController, subtitleMenu: MutableState<Boolean>, settingsMenu: MutableState<Boolean>, info: MutableState<Boolean>, speedMenu: MutableState<Boolean>, controlsVisible: MutableState<Boolean>) = handleBack(controller, subtitleMenu, settingsMenu, info, speedMenu, controlsVisible)
