package com.dalnetec.isptv.player

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/**
 * Relay local: libVLC abre la fuente y la sirve en MPEG-TS por HTTP en 127.0.0.1 (salida
 * "sout"), para que Media3 reproduzca la URL local ([localUrl]).
 */
class VlcRelay(private val context: Context) {
    /** URL local del relay; el puerto libre se elige en cada [start] (uno fijo puede quedar tomado entre reintentos). */
    var localUrl = ""
        private set
    private var player: MediaPlayer? = null

    fun start(url: String) {
        stop()
        val port = ServerSocket(0).use { it.localPort }
        localUrl = "http://127.0.0.1:$port/relay.ts"
        val lib = VlcProvider.get(context)
        val media = Media(lib, Uri.parse(url)).apply {
            addOption(":sout=#std{access=http,mux=ts,dst=127.0.0.1:$port/relay.ts}")
            addOption(":sout-keep")
            addOption(":network-caching=3000")
        }
        player = MediaPlayer(lib).apply { setMedia(media); media.release(); play() }
    }

    /** Consulta la URL local hasta que responde (true) o vence [timeoutMs] (false). */
    suspend fun awaitReady(timeoutMs: Long = 10_000L): Boolean = withContext(Dispatchers.IO) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val ok = runCatching {
                (URL(localUrl).openConnection() as HttpURLConnection).run {
                    connectTimeout = 1_000; readTimeout = 3_000
                    try { responseCode == 200 && inputStream.read() >= 0 } finally { disconnect() }
                }
            }.getOrDefault(false)
            if (ok) return@withContext true
            delay(300)
        }
        false
    }

    fun stop() {
        player?.let { runCatching { it.stop(); it.release() } }
        player = null
    }
}
