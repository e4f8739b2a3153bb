/*
 * Loads movie and series categories and catalog entries from an Xtream API, using the server, user
 * and password read from the session store, and keeps each list per type in memory. Both catalog
 * calls first check whether the server or user has changed and clear the caches if so, then return
 * the cached list unless force is set. Request failures give empty lists, which are not cached, so
 * the next call tries again. Detail lookups and stream URLs read the current credentials on each
 * call and never touch the caches.
 */
package com.dalnetec.isptv.data.content

import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.xtream.StreamUrls
import com.dalnetec.isptv.data.xtream.XtreamApi
import com.dalnetec.isptv.data.xtream.XtreamClient
import com.dalnetec.isptv.data.xtream.asText
import com.dalnetec.isptv.data.xtream.XtreamSeriesInfo
import com.dalnetec.isptv.data.xtream.XtreamVodInfo
import kotlinx.coroutines.flow.first

/** Gère les catalogues Films / Séries (cache, filtre masqués, tri, URLs de flux). */
class ContentRepository(private val session: SessionStore) {
    private val catCache = mutableMapOf<String, List<HomeCategory>>()
    private val itemCache = mutableMapOf<String, List<CatalogItem>>()
    private var cacheOwner = ""

    private data class ApiInfo(val api: XtreamApi, val server: String, val user: String, val pass: String)

    private suspend fun info(): ApiInfo {
        val server = session.serverUrl.first()
        val user = session.user.first()
        val pass = session.pass.first()
        return ApiInfo(XtreamClient.api(server), server, user, pass)
    }

    /** Vide le cache si le compte a changé. */
    private suspend fun guardOwner() {
        // The key uses only server and user, so a password change alone keeps the cached lists.
        val owner = session.serverUrl.first() + "|" + session.user.first()
        if (owner != cacheOwner) { catCache.clear(); itemCache.clear(); cacheOwner = owner }
    }

    private suspend fun hidden(type: String): List<String> =
        if (type == "movies") session.hiddenMovies.first() else session.hiddenSeries.first()

    /** Catégories (cachées) filtrées des catégories masquées. */
    suspend fun categories(type: String, force: Boolean = false): List<HomeCategory> {
        guardOwner()
        // A cached list is returned as it was filtered, so changes to the hidden lists show up
        // only after force or invalidate.
        if (!force) catCache[type]?.let { return it }
        val a = info()
        val action = if (type == "movies") "get_vod_categories" else "get_series_categories"
        val hide = hidden(type)
        // Any exception from the request or its parsing becomes an empty list.
        val raw = runCatching { a.api.categories(a.user, a.pass, action) }.getOrElse { emptyList() }
        val result = raw.filter { !it.categoryId.isBlank() && !isHidden(hide, it.categoryId) }
            .map { HomeCategory(it.categoryId, it.categoryName) }.distinctBy { it.id }
        // An empty result is not stored, so the next call asks the server again.
        if (result.isNotEmpty()) catCache[type] = result
        return result
    }

    /**
     * An "all" entry hides every category.
     */
    private fun isHidden(hidden: List<String>, catId: String) = hidden.any { it == "all" || it == catId }

    /** Tous les contenus (cachés) triés + filtrés des catégories masquées. */
    suspend fun items(type: String, force: Boolean = false): List<CatalogItem> {
        guardOwner()
        if (!force) itemCache[type]?.let { return it }
        val a = info()
        val action = if (type == "movies") "get_vod_streams" else "get_series"
        val hide = hidden(type)
        val raw = runCatching { a.api.streams(a.user, a.pass, action) }.getOrElse { emptyList() }
        val items = raw.mapNotNull { s ->
            val id = asText(s.streamId).ifBlank { asText(s.seriesId) }
            if (id.isBlank()) return@mapNotNull null
            val cat = s.categoryId.orEmpty()
            if (isHidden(hide, cat)) return@mapNotNull null
            val rawYear = asText(s.year)
            // A blank year with releaseDateText "2019-05-01" gives "2019".
            val year = if (rawYear.isBlank() && s.releaseDateText.length >= 4) s.releaseDateText.take(4) else rawYear
            CatalogItem(id, s.name, s.streamIcon ?: s.cover.orEmpty(), s.containerExtension ?: "mp4",
                cat, year, asText(s.rating), s.genre.orEmpty())
        }.distinctBy { it.id }
        val sorted = sortItems(items)
        if (sorted.isNotEmpty()) itemCache[type] = sorted
        return sorted
    }

    /**
     * Ids that are not numbers sort as 0, so ids "12", "7" and "x" come out as 12, 7, x.
     */
    private suspend fun sortItems(items: List<CatalogItem>): List<CatalogItem> =
        when (session.sort.first()) {
            "name" -> items.sortedBy { it.name.lowercase() }
            else -> items.sortedByDescending { it.id.toLongOrNull() ?: 0L }   // ID décroissant
        }

    /** Invalide le cache. */
    fun invalidate() { catCache.clear(); itemCache.clear() }

    /** Détails d'un film (ou null). */
    suspend fun vodInfo(vodId: String): XtreamVodInfo? {
        val a = info()
        // Failures return null instead of throwing.
        return runCatching { a.api.vodInfo(a.user, a.pass, vodId) }.getOrNull()
    }

    /** Détails d'une série (ou null). */
    suspend fun seriesInfo(seriesId: String): XtreamSeriesInfo? {
        val a = info()
        return runCatching { a.api.seriesInfo(a.user, a.pass, seriesId) }.getOrNull()
    }

    /** URL lisible d'un film. */
    suspend fun movieUrl(id: String, ext: String): String {
        val a = info()
        // A blank extension falls back to "mp4", as in items.
        return StreamUrls.movie(a.server, a.user, a.pass, id, ext.ifBlank { "mp4" })
    }

    /** URL lisible d'un épisode. */
    suspend fun episodeUrl(id: String, ext: String): String {
        val a = info()
        return StreamUrls.episode(a.server, a.user, a.pass, id, ext.ifBlank { "mp4" })
    }
}
