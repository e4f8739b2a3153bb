/*
 * Checks the Xtream helpers with plain JUnit and literal input. It covers URL building from a
 * server, credentials, id and format, and the fallback list derived from a live URL. It also
 * covers the lenient readers that turn any JSON value into text or a Long. Sample payloads are
 * decoded with the client's shared Json instance, pinning the exact strings and numbers each
 * helper yields.
 */
package com.dalnetec.isptv

import com.dalnetec.isptv.data.xtream.StreamUrls
import com.dalnetec.isptv.data.xtream.XtreamClient
import com.dalnetec.isptv.data.xtream.XtreamEpg
import com.dalnetec.isptv.data.xtream.XtreamSeriesInfo
import com.dalnetec.isptv.data.xtream.XtreamStream
import com.dalnetec.isptv.data.xtream.XtreamVodInfo
import com.dalnetec.isptv.data.xtream.asLong
import com.dalnetec.isptv.data.xtream.asText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Rules of the data layer that the jobs rest on: stream URLs, loose Xtream numbers, protocol JSON. */
class DataRulesTest {
    /**
     * The trailing slash matters: the expected URLs have exactly one slash after the port.
     */
    private val server = "http://srv.example:8080/"

    @Test fun streamUrlsFollowTheXtreamLayout() {
        // The format "hls" becomes the .m3u8 extension and "ts" stays .ts; movie and episode URLs
        // use the container extension as given.
        assertEquals("http://srv.example:8080/live/u/p/7.m3u8", StreamUrls.live(server, "u", "p", "7", "hls"))
        assertEquals("http://srv.example:8080/live/u/p/7.ts", StreamUrls.live(server, "u", "p", "7", "ts"))
        assertEquals("http://srv.example:8080/movie/u/p/9.mkv", StreamUrls.movie(server, "u", "p", "9", "mkv"))
        assertEquals("http://srv.example:8080/series/u/p/31.mp4", StreamUrls.episode(server, "u", "p", "31", "mp4"))
    }

    @Test fun liveFallbacksKeepTheUrlFirstAndStayOnItsHost() {
        val url = "http://edge.example/live/u/p/7.ts"
        // With edgeLock on, the list starts with the URL itself, then the same path with .m3u8,
        // then with no extension, all on the same host.
        assertEquals(listOf(url, "http://edge.example/live/u/p/7.m3u8", "http://edge.example/live/u/p/7"),
            StreamUrls.liveFallbacks(url, edgeLock = true))
        // With edgeLock off, nothing is added and the list holds only the URL.
        assertEquals(listOf(url), StreamUrls.liveFallbacks(url, edgeLock = false))
    }

    /**
     * asText gives an empty string for null, JsonNull and non-primitives such as an empty array;
     * asLong gives 0 for unparsable text or a null primitive.
     */
    @Test fun looseNumbersReadAsTextAndLong() {
        assertEquals("42", asText(JsonPrimitive("42")))
        assertEquals("42", JsonPrimitive(42).asText())
        assertEquals("", asText(null))
        assertEquals("", asText(JsonNull))
        assertEquals("", asText(JsonArray(emptyList())))
        assertEquals(1_700_000_000L, JsonPrimitive("1700000000").asLong())
        // A double such as 1.7E9 must still read as the whole 1700000000.
        assertEquals(1_700_000_000L, JsonPrimitive(1.7E9).asLong())
        assertEquals(0L, JsonPrimitive("n/a").asLong())
        assertEquals(0L, (null as JsonPrimitive?).asLong())
    }

    @Test fun xtreamJsonDecodesAsTheProtocolSendsIt() {
        val json = XtreamClient.json
        // Ids come as numbers or numeric strings, and icons may be null; the second entry lacks
        // stream_id and category_id, so those fields must be optional.
        val streams = json.decodeFromString<List<XtreamStream>>(
            """[{"num":1,"name":"Canal 1","stream_id":101,"category_id":5,"stream_icon":null,"rating":"7.5"},
               {"name":"Serie","series_id":"301","cover":"c.png","releaseDate":"2019-05-01","rating":8}]""")
        assertEquals("101", streams[0].streamId.asText())
        assertEquals("5", streams[0].categoryId)
        assertEquals("7.5", asText(streams[0].rating))
        assertEquals("301", asText(streams[1].seriesId))
        // The stream list spells the key releaseDate, while the VOD info below uses releasedate;
        // both surface as releaseDateText.
        assertEquals("2019-05-01", streams[1].releaseDateText)

        val vod = json.decodeFromString<XtreamVodInfo>(
            """{"info":{"plot":"P","releasedate":"2020-02-03","duration_secs":5520,"backdrop_path":["b1.jpg"]},
               "movie_data":{"stream_id":9,"name":"Peli","container_extension":"mkv"}}""")
        // duration_secs 5520 comes out as "92", i.e. 5520 / 60 minutes, as text.
        assertEquals("92", vod.info!!.durationText)
        assertEquals("2020-02-03", vod.info!!.releaseDateText)
        assertEquals("mkv", vod.movieData!!.containerExtension)

        val series = json.decodeFromString<XtreamSeriesInfo>(
            """{"info":{"name":"S","releaseDate":"2018-01-01"},"episodes":{"1":[{"id":"3011","episode_num":1,"title":"E1",
               "container_extension":"mp4","info":{"duration":"00:45:00"}}]}}""")
        // Episodes are grouped under a string key, and an episode's hh:mm:ss duration passes
        // through durationText unchanged.
        assertEquals("00:45:00", series.episodes!!["1"]!![0].info!!.durationText)
        assertEquals("1", asText(series.episodes!!["1"]!![0].episodeNum))

        val epg = json.decodeFromString<XtreamEpg>(
            """{"epg_listings":[{"title":"Tm90aWNpYXM=","description":"","start_timestamp":"1700000000","stop_timestamp":1700003600}]}""")
        // The start timestamp arrives as a string and the stop timestamp as a number; asLong reads
        // both.
        assertEquals(1_700_003_600L, epg.listings[0].stopTimestamp.asLong())
    }
}
