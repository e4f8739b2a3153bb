package com.dalnetec.isptv.ui.home

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.xtream.StreamUrls
import com.dalnetec.isptv.player.ExoLivePlayer
import com.dalnetec.isptv.player.RelayLivePlayer
import com.dalnetec.isptv.player.VlcLivePlayer
import com.dalnetec.isptv.player.preferExoPlayer
import kotlinx.coroutines.flow.first

/**
 * Mini-player: sceglie il motore (Exo, Relay o libVLC) in base alla preferenza salvata.
 */
@Composable
fun MiniPlayer(
    url: String,
    playerBg: String,
    modifier: Modifier = Modifier,
    offlineImageUrl: String = "",
) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    // Preferenza motore, letta una sola volta dal DB.
    val pref by produceState(initialValue = "pending") {
        value = app.sessionStore.playerType.first()
    }
    // Nothing is drawn until the first preference value arrives. Only that first value is read, so
    // later preference changes apply only after this composable leaves and re-enters composition.
    if (pref == "pending") return // attendi il DB.
    // "internal" defers to preferExoPlayer(). Any other value selects libVLC.
    val useExo = pref == "exo" || (pref == "internal" && preferExoPlayer())

    // Leva relay per la durata di URL di questa istanza.
    var useRelay by remember(url) { mutableStateOf(false) }
    // Contatore dei retry del relay, passato come retryKey al RelayLivePlayer.
    var retryCount by remember(url) { mutableStateOf(0) }
    Log.i("ISPTV-PLAYER", "MiniPlayer motor=${if (!useExo) "libVLC" else if (useRelay) "Relay" else "Exo"} pref=$pref")

    if (useExo) {
        // Fallback dell'URL con edge-lock.
        val fallbacks = if (url.isBlank()) emptyList() else StreamUrls.liveFallbacks(url, edgeLock = true)
        // URL di partenza del relay: il primo dei fallback.
        val startUrl = fallbacks.firstOrNull() ?: url
        // Once Exo's onExhausted fires, playback stays on the relay until the url changes, because
        // the switch is remembered per url.
        if (!useRelay) {
            // Exo receives the whole fallback list, while the relay and libVLC get only its first
            // entry.
            ExoLivePlayer(
                urls = fallbacks,
                posterUrl = playerBg,
                modifier = modifier,
                offlineUrl = offlineImageUrl,
                onExhausted = { useRelay = true },
            )
        } else {
            // Ogni blocco del playback incrementa retryCount, usato come retryKey.
            RelayLivePlayer(
                sourceUrl = startUrl,
                posterUrl = playerBg,
                modifier = modifier,
                offlineUrl = offlineImageUrl,
                onExhausted = { retryCount++ },
                retryKey = retryCount,
            )
        }
    } else {
        // A blank url goes to libVLC as "" without computing fallbacks.
        val src = if (url.isBlank()) "" else (StreamUrls.liveFallbacks(url, edgeLock = true).firstOrNull() ?: url)
        VlcLivePlayer(url = src, posterUrl = playerBg, modifier = modifier, offlineImageUrl = offlineImageUrl)
    }
}
