/*
 * Drives a details screen for one movie or series taken from a catalog, exposing Compose state
 * that the UI reads. On creation it loads the catalog for the type, narrows it to one category,
 * finds the starting item's position and loads it; next and prev then step through that list. Each
 * load clears every field, fills it from the catalog entry, overwrites it with the richer movie or
 * series info, reads saved list membership and resume position, and finally hands this object to
 * the TMDB repository.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.prefs.MyListItem
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.tmdb.CastMember
import com.dalnetec.isptv.data.tmdb.TmdbRepository
import com.dalnetec.isptv.data.xtream.asText
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

class DetailsViewModel(
    private val repo: ContentRepository,
    private val session: SessionStore,
    internal val tmdb: TmdbRepository,
    private val type: String,
    initialId: String,
    private val catId: String
) : ViewModel() {

    var currentId by mutableStateOf(initialId); private set
    var loading by mutableStateOf(true); private set

    var title by mutableStateOf(""); private set
    var poster by mutableStateOf(""); internal set
    var backdrop by mutableStateOf(""); internal set   // fondo wide
    var plot by mutableStateOf(""); private set
    var cast by mutableStateOf(""); private set
    var genre by mutableStateOf(""); private set
    var year by mutableStateOf(""); private set
    var duration by mutableStateOf(""); private set
    var ratingText by mutableStateOf(""); private set
    var movieExt by mutableStateOf("mp4"); private set
    var resumeMs by mutableStateOf(0L); private set
    var inMyList by mutableStateOf(false); private set
    var castMembers by mutableStateOf<List<CastMember>>(emptyList()); internal set

    var seasons by mutableStateOf<List<String>>(emptyList()); private set
    var selectedSeason by mutableStateOf(""); private set
    var episodes by mutableStateOf<List<EpisodeUi>>(emptyList()); private set
    /**
     * Season key to that season's episodes; selectSeason reads from this map.
     */
    private var episodesBySeason: Map<String, List<EpisodeUi>> = emptyMap()

    private var catalog: List<CatalogItem> = emptyList()
    /**
     * Position of the shown item in the filtered catalog; next and prev move it.
     */
    private var index = 0
    /**
     * Kept so that starting a new load cancels the previous one, and a slow earlier load cannot
     * overwrite fields of the newly selected item.
     */
    private var loadJob: Job? = null

    init { viewModelScope.launch {
        // If the catalog fails to load it stays empty, so next and prev do nothing, but the
        // initial id is still loaded from the server.
        catalog = try { repo.items(type) } catch (_: Throwable) { emptyList() }
        // A blank category or "ALL" keeps the whole catalog.
        if (catId.isNotBlank() && catId != "ALL") catalog = catalog.filter { it.categoryId == catId }
        // An id missing from the filtered list gives -1, coerced to 0, so next then jumps to the
        // second entry.
        index = catalog.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        loadItem(currentId)
    } }

    fun next() { if (index < catalog.size - 1) { index++; loadItem(catalog[index].id) } }
    fun prev() { if (index > 0) { index--; loadItem(catalog[index].id) } }

    /**
     * An unknown season leaves the episode list empty.
     */
    fun selectSeason(season: String) { selectedSeason = season; episodes = episodesBySeason[season] ?: emptyList() }

    /** Re-reads the current item's saved position (the player saves it as it closes). */
    fun refreshResume() { viewModelScope.launch { resumeMs = session.getPosition("vod-$currentId") } }

    fun toggleMyList() { viewModelScope.launch {
        // The stored entry takes the title, poster and extension as they are at the moment of the
        // toggle.
        inMyList = session.toggleMyList(MyListItem(currentId, myListType(), title, poster, movieExt))
    } }

    private fun loadItem(id: String) {
        loadJob?.cancel()
        currentId = id
        loading = true
        // Everything is reset first so no value from the previous item stays visible while the new
        // one loads.
        title = ""; poster = ""; backdrop = ""; plot = ""; cast = ""; genre = ""; year = ""; duration = ""
        ratingText = ""; movieExt = "mp4"; resumeMs = 0; inMyList = false
        castMembers = emptyList()
        seasons = emptyList(); selectedSeason = ""; episodes = emptyList(); episodesBySeason = emptyMap()

        loadJob = viewModelScope.launch {
            catalog.firstOrNull { it.id == id }?.let { item ->
                title = item.name
                poster = item.icon
                year = item.year
                genre = item.genre
                ratingText = ratingLabel(item.rating)
                movieExt = item.ext
            }
            // Both loaders return early when the server gives no info, leaving the catalog values
            // in place.
            if (type == "movies") loadMovie(id) else loadSeries(id)

            // Membership needs both the id and the list type to match.
            inMyList = session.myList.first().any { it.id == id && it.type == myListType() }
            resumeMs = session.getPosition("vod-$id")
            loading = false
            // Runs only when some title was found, and as a child of loadJob, so cancelling the
            // load also cancels it.
            if (title.isNotBlank()) launch { tmdb.loadItemDetails(this@DetailsViewModel) }
        }
    }

    private suspend fun loadMovie(id: String) {
        val info = repo.vodInfo(id) ?: return
        info.movieData?.let { s ->
            if (s.name.isNotBlank()) title = s.name
            if (!s.containerExtension.isNullOrBlank()) movieExt = s.containerExtension
        }
        info.info?.let { d ->
            plot = d.plot ?: plot
            cast = d.cast ?: cast
            // el director sustituye al reparto solo si este quedó vacío
            if (cast.isBlank()) d.director?.let { cast = it }
            genre = d.genre ?: genre
            if (!d.movieImage.isNullOrBlank()) poster = d.movieImage
            if (d.durationText.isNotBlank()) duration = d.durationText
            // For example "2019-05-03" gives "2019"; shorter text leaves the year unchanged.
            if (d.releaseDateText.length >= 4) year = d.releaseDateText.take(4)
            if (asText(d.rating).isNotBlank()) ratingText = ratingLabel(asText(d.rating))
            backdrop = firstBackdrop(d.backdropPath)
        }
    }

    private suspend fun loadSeries(id: String) {
        val info = repo.seriesInfo(id) ?: return
        info.info?.let { d ->
            if (d.name.isNotBlank()) title = d.name
            plot = d.plot ?: plot
            cast = d.cast ?: cast
            genre = d.genre ?: genre
            if (!d.cover.isNullOrBlank()) poster = d.cover
            if (d.releaseDateText.length >= 4) year = d.releaseDateText.take(4)
            if (asText(d.rating).isNotBlank()) ratingText = ratingLabel(asText(d.rating))
            backdrop = firstBackdrop(d.backdropPath)
        }
        // A blank episode number shows as "?", and a missing extension falls back to mp4.
        val map = (info.episodes ?: emptyMap()).mapValues { (_, list) ->
            list.map { e ->
                EpisodeUi(
                    id = e.id,
                    number = asText(e.episodeNum).ifBlank { "?" },
                    title = e.title,
                    plot = e.info?.plot ?: "",
                    image = e.info?.movieImage ?: "",
                    duration = e.info?.durationText ?: "",
                    ext = e.containerExtension ?: "mp4"
                )
            }
        }
        episodesBySeason = map
        // Season keys sort by number, e.g. "1", "2", "10"; a key that is not a number goes last.
        seasons = map.keys.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
        // With no seasons this selects "", which leaves the episode list empty.
        selectSeason(seasons.firstOrNull() ?: "")
    }

    private fun myListType() = if (type == "movies") "movie" else "series"
    /**
     * A blank or "0" rating shows nothing; "7.5" becomes "★ 7.5".
     */
    private fun ratingLabel(r: String) = if (r.isBlank() || r == "0") "" else "★ $r"

    /**
     * An array gives the text of its first element, a single value gives its own text, and
     * anything else, null included, gives an empty string.
     */
    private fun firstBackdrop(el: JsonElement?): String = when (el) {
        is JsonArray -> el.firstOrNull()?.let { asText(it) } ?: ""
        is JsonPrimitive -> asText(el)
        else -> ""
    }
}
