package com.dalnetec.isptv.data.xtream

/** URLs de reproducción del protocolo Xtream. */
object StreamUrls {
    private fun base(server: String) = server.trimEnd('/')

    /** Canal en vivo: "ts" da MPEG-TS; cualquier otro formato, HLS (.m3u8). */
    fun live(server: String, user: String, pass: String, id: String, format: String): String =
        "${base(server)}/live/$user/$pass/$id.${if (format == "ts") "ts" else "m3u8"}"

    fun movie(server: String, user: String, pass: String, id: String, ext: String): String =
        "${base(server)}/movie/$user/$pass/$id.$ext"

    fun episode(server: String, user: String, pass: String, id: String, ext: String): String =
        "${base(server)}/series/$user/$pass/$id.$ext"

    /**
     * Variantes de un canal en vivo: primero la URL tal cual y después sus otros formatos
     * (.m3u8 / .ts / sin extensión), todas en el mismo host de la URL. Sin [edgeLock] se deja
     * solo la URL y el servidor decide (redirige al edge que quiera).
     */
    fun liveFallbacks(url: String, edgeLock: Boolean): List<String> {
        if (!edgeLock) return listOf(url)
        val stem = url.substringBefore('?').let { u ->
            if (u.endsWith(".m3u8") || u.endsWith(".ts")) u.substringBeforeLast('.') else u
        }
        return listOf(url, "$stem.m3u8", "$stem.ts", stem).distinct()
    }
}
