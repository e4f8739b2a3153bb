/*
 * Stand-in for libVLC's MediaPlayer (see LibVLC.kt). play() opens the media's URL on a worker
 * thread and posts Buffering, Playing and Vout, or EncounteredError, to the main thread; with a
 * stream output option it also relays the source on the local port.
 */
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import org.videolan.libvlc.util.VLCVideoLayout
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread

class MediaPlayer(val libVLC: LibVLC) {

    class Event(val type: Int, val buffering: Float = 0f, val voutCount: Int = 0, val esChangedType: Int = -1) {
        companion object {
            const val Buffering = 1
            const val Playing = 2
            const val EndReached = 3
            const val EncounteredError = 4
            const val Vout = 5
            const val ESAdded = 6
        }
    }

    fun interface EventListener { fun onEvent(event: Event) }

    private val main = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var media: Media? = null
    private var relay: ServerSocket? = null
    @Volatile private var generation = 0
    @Volatile var isPlaying = false
        private set

    fun setEventListener(listener: EventListener?) { this.listener = listener }

    fun setMedia(media: Media) { this.media = media }

    /**
     * The volume is ignored in this stub, unlike libVLC, which applies it to its audio output.
     */
    fun setVolume(volume: Int) {}

    /**
     * No video output is attached in this stub, whereas libVLC renders into the given layout.
     */
    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, enableSubtitles: Boolean, useTextureView: Boolean) {}

    fun detachViews() {}

    /**
     * Unlike libVLC, play() decodes nothing: it reads one byte of the media's URL on a thread and
     * posts Buffering, Playing and Vout, or EncounteredError, and EndReached is never posted.
     */
    fun play() {
        val m = media ?: return
        if (isPlaying) return
        val gen = ++generation
        val url = m.uri.toString()
        // A stream output that cannot bind its port is a playback error, as in libVLC.
        val sout = m.options.firstOrNull { it.startsWith(":sout=") }?.let { runCatching { startRelay(it, url) }.isSuccess } ?: true
        thread(isDaemon = true, name = "vlc-standin") {
            post(gen, Event(Event.Buffering, buffering = 0f))
            val ok = sout && runCatching { open(url).use { it.read() >= 0 } }.getOrDefault(false)
            if (ok) {
                isPlaying = true
                post(gen, Event(Event.Buffering, buffering = 100f))
                post(gen, Event(Event.Playing))
                post(gen, Event(Event.Vout, voutCount = 1))
            } else {
                post(gen, Event(Event.EncounteredError))
            }
        }
    }

    fun pause() { isPlaying = false }

    fun stop() {
        generation++
        isPlaying = false
        relay?.close(); relay = null
    }

    fun release() { stop(); listener = null }

    private fun post(gen: Int, e: Event) = main.post { if (gen == generation) listener?.onEvent(e) }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).run {
        connectTimeout = 5_000; readTimeout = 10_000
        if (responseCode !in 200..299) throw java.io.IOException("HTTP $responseCode")
        inputStream
    }

    // ":sout=#std{access=http,mux=ts,dst=127.0.0.1:18090/relay.ts}": each HTTP client gets the source's bytes.
    private fun startRelay(option: String, source: String) {
        val dst = Regex("dst=([^:,}]+):(\\d+)").find(option) ?: return
        val server = ServerSocket(dst.groupValues[2].toInt(), 8, InetAddress.getByName(dst.groupValues[1]))
        relay = server
        thread(isDaemon = true, name = "vlc-standin-sout") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(client, source) }
            }
        }
    }

    private fun serve(client: Socket, source: String) = client.use { c ->
        val reader = c.getInputStream().bufferedReader()
        while (reader.readLine()?.isNotEmpty() == true) Unit   // request line and headers
        val out = c.getOutputStream()
        runCatching {
            open(source).use { input ->
                out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n".toByteArray())
                input.copyTo(out)
            }
        }.onFailure { runCatching { out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray()) } }
        out.flush()
    }
}
