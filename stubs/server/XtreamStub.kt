// Stand-in for the ISP's Xtream-style server (the app's XtreamApi: player_api.php with its account check,
// categories, streams, VOD and series info, short EPG; and the stream URLs that StreamUrls builds).
// Accounts, channels with a daily schedule, movies and series come from the data set; the account status
// is computed from the expiry date, the EPG from each channel's schedule around the current time.
package stubs

import kotlinx.serialization.json.*
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.Base64

/** One broadcast of a channel's daily schedule on a given day. */
internal class Programme(val title: String, val desc: String, val start: ZonedDateTime, val stop: ZonedDateTime)

internal object XtreamStub {
    private val noAuth = jobj("user_info" to jobj("auth" to 0))
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm")
    private val base get() = StubServers.base(StubServers.XTREAM_PORT)

    fun handle(c: Call) {
        val seg = c.path.trim('/').split('/')
        when {
            c.path == "/player_api.php" -> api(c, StubServers.state)
            seg[0] in setOf("live", "movie", "series") && seg.size in 4..5 -> stream(c, StubServers.state, seg)
            seg[0] == "img" -> c.send(200, Media.png(c.path), "image/png")
            else -> fail(404, "not found")
        }
    }

    /** The programmes of [ch]'s daily schedule that start on [day], in order. */
    fun programmes(ch: JsonObject, day: LocalDate): List<Programme> = ch.arr("schedule").map { it.jsonArray }.map { p ->
        val start = day.atTime(LocalTime.parse(p[0].jsonPrimitive.content)).atZone(ZoneId.systemDefault())
        val stop = start.plusMinutes(p[1].jsonPrimitive.int.toLong())
        val title = p[2].jsonPrimitive.content
        val desc = p.getOrNull(3)?.jsonPrimitive?.content ?: "$title, en ${ch.str("name")} de ${start.format(hhmm)} a ${stop.format(hhmm)}."
        Programme(title, desc, start, stop)
    }.sortedBy { it.start }

    private fun api(c: Call, st: StubState) {
        val (now, acc, action) = Triple(epoch(), st.account(c["username"], c["password"]), c["action"])
        if (acc == null) return c.json(noAuth, if (action.isEmpty()) 200 else 401)
        if (action.isEmpty()) return c.json(accountInfo(acc, now))
        if (acc.status(now) != "Active") throw Fail(401, noAuth)
        // The category_id parameter that Xtream servers accept on the stream-list actions is
        // ignored here, so each list comes back whole.
        c.json(when (action) {
            "get_live_categories" -> categories(st.items("live_categories"))
            "get_vod_categories" -> categories(st.items("vod_categories"))
            "get_series_categories" -> categories(st.items("series_categories"))
            "get_live_streams" -> JsonArray(st.items("channels").mapIndexed { i, ch -> liveItem(i, ch) })
            "get_vod_streams" -> JsonArray(st.items("movies").mapIndexed { i, m -> vodItem(i, m, st) })
            "get_series" -> JsonArray(st.items("series").mapIndexed { i, s -> seriesItem(i, s) })
            "get_vod_info" -> vodInfo(find(st, "movies", c["vod_id"]) ?: fail(404, "unknown vod_id"), st)
            "get_series_info" -> seriesInfo(find(st, "series", c["series_id"]) ?: fail(404, "unknown series_id"))
            "get_short_epg" -> shortEpg(find(st, "channels", c["stream_id"]), c["limit"].toIntOrNull() ?: 4, now)
            else -> fail(400, "unknown action")
        })
    }

    /**
     * max_connections is fixed at "1" and no connections are counted, while Xtream servers enforce
     * that limit.
     */
    private fun accountInfo(a: Account, now: Long) = jobj(
        "user_info" to jobj("username" to a.username, "password" to a.password, "auth" to 1, "status" to a.status(now),
            "exp_date" to a.exp.toString(), "is_trial" to if (a.trial) "1" else "0", "max_connections" to "1"),
        "server_info" to jobj("url" to "127.0.0.1", "port" to "${StubServers.XTREAM_PORT}", "timestamp_now" to now),
    )

    private fun find(st: StubState, key: String, id: String) = st.items(key).firstOrNull { it.str("id") == id }

    private fun categories(list: List<JsonObject>) =
        JsonArray(list.map { jobj("category_id" to it.str("id"), "category_name" to it.str("name"), "parent_id" to 0) })

    private fun genre(st: StubState, m: JsonObject) = find(st, "vod_categories", m.str("cat"))?.str("name") ?: ""

    private fun liveItem(i: Int, ch: JsonObject) = jobj(
        "num" to i + 1, "name" to ch.str("name"), "stream_type" to "live", "stream_id" to ch.num("id").toLong(),
        "stream_icon" to "$base/img/ch/${ch.str("id")}.png", "epg_channel_id" to "ch${ch.str("id")}",
        "category_id" to ch.str("cat"),
    )

    // Ratings: text in the lists, numbers in the info blocks, as Xtream servers commonly send them.
    private fun vodItem(i: Int, m: JsonObject, st: StubState) = jobj(
        "num" to i + 1, "name" to m.str("name"), "stream_type" to "movie", "stream_id" to m.num("id").toLong(),
        "stream_icon" to "$base/img/vod/${m.str("id")}.png", "rating" to m.str("rating"),
        "rating_5based" to m.num("rating") / 2, "category_id" to m.str("cat"), "container_extension" to m.str("ext"),
        "year" to m.str("date").take(4), "genre" to genre(st, m),
    )

    private fun vodInfo(m: JsonObject, st: StubState) = jobj(
        "info" to jobj(
            "name" to m.str("name"), "movie_image" to "$base/img/vod/${m.str("id")}.png",
            "backdrop_path" to JsonArray(listOf(JsonPrimitive("$base/img/backdrop-vod-${m.str("id")}.png"))),
            "plot" to m.str("plot"), "cast" to m.str("cast"), "director" to m.str("director"),
            "genre" to genre(st, m), "releasedate" to m.str("date"),
            "duration_secs" to m.num("min").toInt() * 60, "duration" to hms(m.num("min").toInt() * 60),
            "rating" to m.num("rating"),
        ),
        "movie_data" to jobj(
            "stream_id" to m.num("id").toLong(), "name" to m.str("name"), "category_id" to m.str("cat"),
            "container_extension" to m.str("ext"),
        ),
    )

    private fun seriesFields(s: JsonObject, rating: Any) = arrayOf(
        "name" to s.str("name"), "cover" to "$base/img/series/${s.str("id")}.png", "plot" to s.str("plot"),
        "cast" to s.str("cast"), "genre" to s.str("genre"), "releaseDate" to s.str("date"),
        "rating" to rating, "rating_5based" to s.num("rating") / 2,
        "backdrop_path" to JsonArray(listOf(JsonPrimitive("$base/img/backdrop-series-${s.str("id")}.png"))),
        "episode_run_time" to s.str("epMin"), "category_id" to s.str("cat"),
    )

    private fun seriesItem(i: Int, s: JsonObject) =
        jobj("num" to i + 1, "series_id" to s.num("id").toLong(), *seriesFields(s, s.str("rating")))

    /** Episode ids: series id, season and episode number, e.g. 301 S1 E2 -> "301102". */
    private fun episodeId(s: JsonObject, season: Int, ep: Int) = "${s.str("id")}$season${"%02d".format(ep)}"

    private fun seriesInfo(s: JsonObject): JsonObject {
        val seasons = s.arr("seasons").map { it.jsonArray }
        val secs = s.num("epMin").toInt() * 60
        return jobj(
            "info" to jobj(*seriesFields(s, s.num("rating"))),
            "episodes" to JsonObject(seasons.mapIndexed { i, eps ->
                (i + 1).toString() to JsonArray(eps.mapIndexed { j, t ->
                    val id = episodeId(s, i + 1, j + 1)
                    jobj("id" to id, "episode_num" to j + 1, "title" to t.jsonPrimitive.content,
                        "container_extension" to "mp4", "info" to jobj(
                            "movie_image" to "$base/img/ep/$id.png", "duration_secs" to secs, "duration" to hms(secs),
                            "plot" to "${s.str("name")}, temporada ${i + 1}, episodio ${j + 1}: ${t.jsonPrimitive.content}.",
                        ))
                })
            }.toMap()),
        )
    }

    private fun episodeExists(st: StubState, id: String) = st.items("series").any { s ->
        s.arr("seasons").withIndex().any { (i, eps) -> (1..eps.jsonArray.size).any { episodeId(s, i + 1, it) == id } }
    }

    /** The programme on air now and the following ones, from the schedules of yesterday to two days on. */
    private fun shortEpg(ch: JsonObject?, limit: Int, now: Long): JsonObject {
        val progs = if (ch == null) emptyList() else (-1L..2L).flatMap { programmes(ch, LocalDate.now().plusDays(it)) }
            .filter { it.stop.toEpochSecond() > now }.take(limit.coerceIn(1, 50))
        val b64 = Base64.getEncoder()
        return jobj("epg_listings" to JsonArray(progs.map { p ->
            val (id, start, stop) = Triple(ch!!.str("id"), p.start.toEpochSecond(), p.stop.toEpochSecond())
            jobj("id" to "$id$start", "epg_id" to "ch$id", "lang" to "es", "title" to b64.encodeToString(p.title.toByteArray()),
                "description" to b64.encodeToString(p.desc.toByteArray()), "start" to p.start.format(stamp), "end" to p.stop.format(stamp),
                "start_timestamp" to "$start", "stop_timestamp" to "$stop", "now_playing" to if (start <= now) 1 else 0)
        }))
    }

    private fun hms(secs: Int) = "%02d:%02d:%02d".format(secs / 3600, secs / 60 % 60, secs % 60)

    /** /live|movie|series/{user}/{pass}/{id}.{ext}; /live/{user}/{pass}/{id}/{seq}.ts is a playlist segment. */
    private fun stream(c: Call, st: StubState, seg: List<String>) {
        val acc = st.account(seg[1], seg[2])
        if (acc == null || acc.status() != "Active") throw Fail(401, noAuth)
        val (id, ext) = seg[3].substringBefore('.') to seg[3].substringAfter('.', "")
        val known = when (seg[0]) {
            "live" -> find(st, "channels", id) != null && if (seg.size == 5) seg[4].removeSuffix(".ts").toLongOrNull() != null else ext in setOf("", "ts", "m3u8")
            "movie" -> seg.size == 4 && find(st, "movies", id) != null
            else -> seg.size == 4 && episodeExists(st, id)
        }
        when {
            !known -> fail(404, "not found")
            // Movies and episodes all get the same frameless MP4 body, not a video file as an
            // Xtream server would stream.
            seg[0] != "live" -> c.send(200, Media.mp4, Media.videoType(ext))
            // Segment names are numbered from the clock in 4-second steps, and every segment is
            // the same picture-less MPEG-TS rather than live video.
            ext == "m3u8" -> {
                val seq = epoch() / 4
                val list = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:$seq\n" +
                    (0..2).joinToString("") { "#EXTINF:4.000,\n$id/${seq + it}.ts\n" }
                c.send(200, list.toByteArray(), "application/vnd.apple.mpegurl")
            }
            else -> c.send(200, Media.ts, "video/mp2t")
        }
    }
}
