package com.dalnetec.isptv.data.home

import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.xtream.StreamUrls
import com.dalnetec.isptv.data.xtream.XtreamApi
import com.dalnetec.isptv.data.xtream.XtreamClient
import com.dalnetec.isptv.data.xtream.asLong
import com.dalnetec.isptv.data.xtream.asText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class HomeRepository(
    private val session: SessionStore,
    private val cacheFile: File? = null,
) {
    /**
     * Unknown keys are ignored, so a cache file with extra fields still loads.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private suspend fun api(): Pair<XtreamApi, Triple<String, String, String>> {
        val url = session.serverUrl.first(); val user = session.user.first(); val pass = session.pass.first()
        return XtreamClient.api(url) to Triple(url, user, pass)
    }

    data class EpgProgram(val title: String, val desc: String, val start: Long, val stop: Long)

    // Caché en memoria + su versión persistente en disco.
    //
    // Las LISTAS del Home (canales, categorías) sí se persisten a disco; los datos
    // de EPG NO.
    private var cache: HomeData? = null
    private var cacheOwner: String = ""   // serverUrl|user al que pertenece la caché

    @Serializable
    private data class DiskCache(val owner: String, val data: HomeData)

    suspend fun loadCached(cfg: BrandingConfig, force: Boolean = false): HomeData {
        // Si las credenciales activas cambiaron desde la última carga (p.ej. el usuario
        // cambió de cuenta), esta caché pertenece a otro panel: tirarla.
        val owner = "${session.serverUrl.first()}|${session.user.first()}"
        /**
         * Memory cache is keyed by "serverUrl|user"; switching account or server drops it before
         * any reuse, so another panel's channels never leak in.
         */
        if (owner != cacheOwner) {
            cache = null
            cacheOwner = owner
        }
        if (!force) cache?.let { return it }
        val fresh = load(cfg)
        // Solo cacheamos resultados con datos: si la carga falló (vacío por red, etc.)
        // no pisamos una buena caché previa.
        if (fresh.allChannels.isNotEmpty()) {
            cache = fresh
            saveToDisk(owner, fresh)
        }
        return fresh
    }

    // Caché del catálogo en DISCO (con su "owner" para no usar la de otra cuenta).
    suspend fun diskCached(): HomeData? {
        val owner = "${session.serverUrl.first()}|${session.user.first()}"
        // Memory cache is returned first, without reading the file, when it belongs to this account.
        if (owner == cacheOwner) cache?.let { return it }
        val f = cacheFile ?: return null
        val data = withContext(Dispatchers.IO) {
            try {
                if (!f.exists()) return@withContext null
                val dc = json.decodeFromString<DiskCache>(f.readText())
                // A file from another account, or one that fails to parse, counts as no cache.
                if (dc.owner == owner) dc.data else null
            } catch (e: Throwable) {
                null
            }
        }
        if (data != null) {
            cache = data
            cacheOwner = owner
        }
        return data
    }

    private suspend fun saveToDisk(owner: String, data: HomeData) {
        val f = cacheFile ?: return
        withContext(Dispatchers.IO) {
            // Write failures are ignored; the memory cache still holds the data.
            try { f.writeText(json.encodeToString(DiskCache(owner, data))) } catch (_: Throwable) {}
        }
    }

    fun invalidate() {
        cache = null
        try { cacheFile?.delete() } catch (_: Throwable) {}
    }

    suspend fun load(cfg: BrandingConfig): HomeData = withContext(Dispatchers.IO) {
        val (api, creds) = api(); val (url, user, pass) = creds
        val hidden = session.hiddenLive.first()
        // The entry "all" hides every category, so the channel list comes out empty and loadCached
        // keeps its previous cache.
        fun isHidden(id: String) = hidden.any { it == "all" || it == id }

        val allCats = runCatching { api.categories(user, pass, "get_live_categories") }.getOrDefault(emptyList())
            .filterNot { isHidden(it.categoryId) }
        val streams = runCatching { api.streams(user, pass, "get_live_streams") }.getOrDefault(emptyList())
            .mapNotNull { s ->
                val sid = s.streamId.asText(); if (sid.isBlank()) return@mapNotNull null
                // Streams with no category get "", hidden only by "all" or by an empty entry in
                // the hidden list.
                val cid = s.categoryId.orEmpty(); if (isHidden(cid)) return@mapNotNull null
                LiveChannel(id = sid, name = s.name, logo = s.streamIcon.orEmpty(),
                    streamUrl = StreamUrls.live(url, user, pass, sid, "hls"), categoryId = s.categoryId.orEmpty())
            }.distinctBy { it.id }

        // Canales destacados: match por nombre; fallback a los primeros del panel.
        val top = mutableListOf<LiveChannel>()
        for (want in cfg.homeTopChannels) {
            val w = want.trim().lowercase(); if (w.isEmpty()) continue
            val hit = matchChannel(streams, w)
            // The same channel can match several wanted names; it is added once.
            if (hit != null && top.none { it.id == hit.id }) top += hit
        }
        // With no wanted names or no matches, the first 10 channels stand in, or fewer if the
        // panel has fewer.
        if (top.isEmpty()) top += streams.take(10)

        // "top" goes first so distinctBy keeps it, and a panel category whose id is "top" is
        // dropped in its favour.
        val categories = mutableListOf(HomeCategory("top", "Destacados"))
        allCats.forEach { if (it.categoryId.isNotBlank()) categories += HomeCategory(it.categoryId, it.categoryName) }
        val distinctCats = categories.distinctBy { it.id }

        // Categoría por defecto del Home: match por nombre (o id) contra `homeLiveCategory`.
        val defaultWant = cfg.homeLiveCategory.trim().lowercase()
        // Blank or unmatched homeLiveCategory falls back to "top"; " sports " matches a category
        // named "Sports".
        val defaultCatId = if (defaultWant.isEmpty()) "top" else
            distinctCats.firstOrNull { it.name.trim().lowercase() == defaultWant || it.id.lowercase() == defaultWant }?.id ?: "top"

        HomeData(categories = distinctCats, allChannels = streams, topChannels = top, defaultCategoryId = defaultCatId)
    }

    /** URL del canal en vivo con el formato guardado ("hls" por defecto, "ts"). */
    suspend fun streamUrl(channelId: String): String {
        val (_, creds) = api(); val (url, user, pass) = creds
        return StreamUrls.live(url, user, pass, channelId, session.streamFormat.first().ifBlank { "hls" })
    }

    /** Programa en emisión + siguiente de un canal (short EPG, base64). */
    suspend fun fetchEpg(channelId: String): EpgInfo = withContext(Dispatchers.IO) {
        val (api, creds) = api(); val (_, user, pass) = creds
        val entries = runCatching { api.shortEpg(user, pass, channelId, 4).listings }.getOrDefault(emptyList())
        // loaded = true with empty fields tells callers the request finished with no data.
        if (entries.isEmpty()) return@withContext EpgInfo(loaded = true)
        // Server timestamps are compared in seconds, not milliseconds.
        val now = System.currentTimeMillis() / 1000
        // now playing: el que cubre "ahora"; si ninguno, el primero de la lista.
        val idx = entries.indexOfFirst { (it.startTimestamp.asLong() <= now) && (now < it.stopTimestamp.asLong()) }
            .let { if (it >= 0) it else 0 }
        // No program covers now, so the first listing is shown as current.
        val cur = entries[idx]; val curStop = cur.stopTimestamp.asLong()
        var nextTitle = ""; var nextStart = 0L
        for (i in (idx + 1) until entries.size) {
            // Tolerancia de 60 s entre el fin del actual y el inicio del siguiente.
            val s = entries[i].startTimestamp.asLong()
            // Next program may start up to 60 s before the current stop: stop 1000, start 940 is
            // accepted, start 939 is skipped.
            if (s >= curStop - 60) { nextTitle = decodeB64(entries[i].title); nextStart = s; break }
        }
        EpgInfo(decodeB64(cur.title), decodeB64(cur.description), cur.startTimestamp.asLong(), curStop,
            nextTitle, nextStart, true)
    }

    /**
     * Programas del short EPG de un canal (hasta [limit]), con título y descripción
     * decodificados de base64; se descartan los que no tienen fin.
     */
    suspend fun fetchEpgPrograms(channelId: String, limit: Int = 10): List<EpgProgram> {
        val (api, creds) = api(); val (_, user, pass) = creds
        val raw = runCatching { api.shortEpg(user, pass, channelId, limit).listings }.getOrDefault(emptyList())
        return raw.map { EpgProgram(decodeB64(it.title), decodeB64(it.description), it.startTimestamp.asLong(), it.stopTimestamp.asLong()) }
            .filter { it.stop > 0 }
    }

    /**
     * Text that is not valid base64 is returned as received.
     */
    private fun decodeB64(s: String): String = runCatching {
        String(android.util.Base64.decode(s, android.util.Base64.DEFAULT), Charsets.UTF_8).trim()
    }.getOrDefault(s)
}

/**
 * The channel a panel names (homeTopChannels, a sports event): the exact trimmed name, in any case,
 * wins; otherwise the first channel whose name contains the wanted text. Null for a blank name.
 */
fun matchChannel(channels: List<LiveChannel>, want: String): LiveChannel? {
    val w = want.trim().lowercase(); if (w.isEmpty()) return null
    return channels.firstOrNull { it.name.trim().lowercase() == w } ?: channels.firstOrNull { it.name.lowercase().contains(w) }
}
