// Stand-in for the TMDB-style artwork service (the app's TmdbRepository: /3/search/multi, /3/{movie|tv}/{id}
// with credits, /3/{movie|tv}/{id}/images, /3/trending/all/week, and images under /t/p/{size}/{file}).
// Entries come from the data set's "tmdb" list; searches match titles, trending rotates weekly, and the
// images are solid-colour placeholders.
package stubs

import kotlinx.serialization.json.*
import java.time.LocalDate
import java.time.temporal.IsoFields

internal object TmdbStub {
    const val KEY = "isptv-tmdb-key"
    private val notFound = Fail(404, jobj("status_code" to 34, "status_message" to "The resource you requested could not be found."))

    fun handle(c: Call) {
        val seg = c.path.trim('/').split('/')
        // The size segment is ignored: every image is a solid-colour PNG from this host, unlike
        // TMDB, which serves a separate image host at the requested size.
        if (seg.size == 4 && seg[0] == "t" && seg[1] == "p") return c.send(200, Media.png("/tmdb/" + seg[3]), "image/png")
        if (seg[0] != "3") throw notFound
        if (c["api_key"] != KEY) throw Fail(401, jobj("status_code" to 7, "status_message" to "Invalid API key."))
        val entries = StubServers.state.items("tmdb")
        val rest = seg.drop(1)
        val entry by lazy { entries.firstOrNull { it.str("type") == rest[0] && it.str("id") == rest.getOrNull(1) } ?: throw notFound }
        c.json(when {
            rest == listOf("search", "multi") -> c["query"].trim().lowercase().let { q ->
                page(entries.filter { q.isNotEmpty() && q in it.str("title").lowercase() })
            }
            // Trending: the list rotated by the week of the year.
            rest == listOf("trending", "all", "week") -> LocalDate.now().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR).let { w ->
                page(entries.indices.map { entries[(it + w) % entries.size] })
            }
            rest.size == 2 -> details(entry, "credits" in c["append_to_response"])
            // Only logos are listed here; TMDB also returns backdrops and posters.
            rest.size == 3 && rest[2] == "images" -> jobj("id" to entry.str("id").toLong(),
                "logos" to JsonArray(listOf(jobj("file_path" to "/l${entry.str("id")}.png", "iso_639_1" to "es"))))
            else -> throw notFound
        })
    }

    /**
     * All matches come on one page; TMDB pages by twenty.
     */
    private fun page(list: List<JsonObject>) =
        jobj("page" to 1, "results" to JsonArray(list.map { result(it) }), "total_pages" to 1, "total_results" to list.size)

    private fun fields(e: JsonObject): Array<Pair<String, Any>> {
        val (id, tv) = e.str("id") to (e.str("type") == "tv")
        return arrayOf("id" to id.toLong(), (if (tv) "name" else "title") to e.str("title"), "overview" to e.str("overview"),
            (if (tv) "first_air_date" else "release_date") to e.str("date"), "backdrop_path" to "/b$id.png", "poster_path" to "/p$id.png")
    }

    private fun result(e: JsonObject) = jobj("media_type" to e.str("type"), *fields(e))

    private fun details(e: JsonObject, credits: Boolean): JsonObject {
        if (!credits) return jobj(*fields(e))
        val cast = e.arr("cast").mapIndexed { i, p ->
            val (name, character) = p.jsonArray.map { it.jsonPrimitive.content }
            jobj("id" to e.str("id").toLong() * 100 + i, "name" to name, "character" to character, "order" to i)
        }
        return jobj(*fields(e), "credits" to jobj("cast" to JsonArray(cast), "crew" to JsonArray(emptyList())))
    }
}
