package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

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
    return if (h > 0) String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, sec)
           else String.format(java.util.Locale.US, "%d:%02d", m, sec)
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

private fun vodPlayerScreenLambda2(it: State<String>) =  it.value

private fun vodPlayerScreenLambda4(it: State<String>) =  it.value

private fun vodPlayerScreenLambda29(p: MutableState<String>, it: String) { p.value = it }

private fun vodPlayerScreenLambda43(p: MutableLongState, it: Long) { p.longValue = it }

private fun vodPlayerScreenLambda56(p: MutableLongState, it: Long) { p.longValue = it }

private fun vodPlayerScreenLambda59(p: MutableLongState, it: Long) { p.longValue = it }

fun vodPlayerScreenLambdaShim(controller: NavController, stateA: MutableState<Any?>, stateB: MutableState<Any?>, stateC: MutableState<Any?>, stateD: MutableState<Any?>, stateE: MutableState<Any?>) = vodPlayerScreenLambda62Lambda61(controller, stateA, stateB, stateC, stateD, stateE)
