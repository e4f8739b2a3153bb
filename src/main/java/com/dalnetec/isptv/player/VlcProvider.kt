package com.dalnetec.isptv.player

import android.content.Context
import org.videolan.libvlc.LibVLC

/**
 * Proveedor único de LibVLC para toda la app.
 *
 * Se crea UNA instancia compartida (perezosamente en [get], o por adelantado con [prewarm])
 * y la reutilizan todos los que la piden.
 */
object VlcProvider {
    /** Caché de red por defecto (ms). */
    private const val NET_CACHE_MS = 3000
    @Volatile private var instance: LibVLC? = null

    /** Devuelve la instancia compartida, creándola (una sola vez) con las opciones base. */
    fun get(context: Context): LibVLC = instance ?: synchronized(this) {
        // Built from the application context so the shared instance holds no Activity.
        instance ?: LibVLC(
            context.applicationContext,
            arrayListOf(
                "--network-caching=$NET_CACHE_MS",
                "--live-caching=$NET_CACHE_MS",
                "--http-reconnect",
                "--clock-synchro=0",
                "--no-sub-autodetect-file",
                "--aout=android_audiotrack",
                "--audio-time-stretch",
            )
        ).also { instance = it }
    }

    /** Crea la instancia en un hilo aparte (daemon) si aún no existe; los errores se ignoran. */
    fun prewarm(context: Context) {
        if (instance != null) return
        // Daemon so it never keeps the process alive; if creation fails, instance stays null and
        // the next get tries again.
        Thread { runCatching { get(context) } }.apply { isDaemon = true }.start()
    }

    /**
     * Never creates; null until some get has finished.
     */
    fun peek(): LibVLC? = instance
}
