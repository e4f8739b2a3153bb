/*
 * Checks the app's repositories directly against the stub servers, with no UI. The Stubs rule runs
 * first and resets the servers to the data set. AppData then clears the DataStore and saves the
 * demo1 session on the stub Xtream server, so every repository call reads known data.
 */
package com.dalnetec.isptv

import androidx.test.core.app.ApplicationProvider
import com.dalnetec.isptv.data.panel.BrandingConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's repositories reading the stub servers' data: lists, EPG, VOD and series info, TMDB art. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    @get:Rule(order = 0) val stubs = Stubs()
    @get:Rule(order = 1) val data = AppData("demo1", "demo1pass")
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Test fun liveListsAndEpg() = runBlocking {
        // The assertions expect the branding's lower-case "kids club" to give the channel named
        // "Kids Club". They also expect a synthetic "top" category ahead of ids 1 to 4, and
        // "deportes" to resolve to category id 2.
        val home = app.homeRepository.load(BrandingConfig(homeTopChannels = listOf("kids club", "Noticias 24"), homeLiveCategory = "deportes"))
        assertEquals(listOf("top", "1", "2", "3", "4"), home.categories.map { it.id })
        assertEquals(10, home.allChannels.size)
        assertEquals(listOf("Kids Club", "Noticias 24"), home.topChannels.map { it.name })
        assertEquals("2", home.defaultCategoryId)
        assertTrue(home.allChannels.first { it.id == "103" }.categoryId == "2")

        val epg = app.homeRepository.fetchEpg("101")
        val now = System.currentTimeMillis() / 1000
        assertTrue(epg.title.isNotBlank() && epg.next.isNotBlank())
        // The current programme must span the present second, and the next one may begin up to 60
        // seconds before the current one stops.
        assertTrue(epg.start <= now && now < epg.stop && epg.nextStart >= epg.stop - 60)
        val programs = app.homeRepository.fetchEpgPrograms("101", 5)
        assertEquals(epg.title, programs.first().title)
        // The URL is built from the saved session's server base, username and password, then the
        // stream id with an .m3u8 suffix.
        assertEquals("http://127.0.0.1:18081/live/demo1/demo1pass/101.m3u8", app.homeRepository.streamUrl("101"))
    }

    @Test fun moviesSeriesAndArt() = runBlocking {
        val movies = app.contentRepository.items("movies")
        assertEquals(8, movies.size)
        assertEquals(listOf("10", "11", "12"), app.contentRepository.categories("movies").map { it.id })
        val info = app.contentRepository.vodInfo("201")!!
        assertTrue(info.info!!.plot!!.isNotBlank())
        assertEquals("El último viaje", info.movieData!!.name)
        val series = app.contentRepository.seriesInfo("301")!!
        assertEquals(setOf("1", "2"), series.episodes!!.keys)
        assertEquals("301102", series.episodes!!["1"]!![1].id)

        val art = app.tmdbRepository.searchArt("El último viaje")!!
        assertTrue(art.backdrop.startsWith(AppConfig.tmdbImageUrl))
        assertTrue(app.tmdbRepository.loginBackdrops().isNotEmpty())
    }
}
