package com.dalnetec.isptv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavController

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
            color = if (overlayFocused(focused)) Color.White else Color(0xFF8A93A5),
            fontSize = 10.sp,
            fontWeight = if (overlayFocused(focused)) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
