/*
 * Drives MainActivity under Robolectric against the stub servers to check movies and series end to
 * end: the grid's categories and search, details and My List, season episodes, and the VOD
 * player's pause, track dialogs and saved position. The rules run in order: Stubs resets the
 * servers, AppData saves the demo1 session, then the Compose rule launches the activity, so the
 * home opens logged in. Every wait steps the Compose clock and main looper by hand through
 * waitFor. The player is found by walking the activity's view tree. Two tests use a landscape TV
 * qualifier to reach the TV layouts.
 */
package com.dalnetec.isptv

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Movies and series through MainActivity on the stubs: grid, details, episodes and the VOD player. */
@RunWith(RobolectricTestRunner::class)
class VodTest {
    @get:Rule(order = 0) val stubs = Stubs()
    @get:Rule(order = 1) val data = AppData("demo1", "demo1pass")
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read through the launched activity on each use rather than once at construction.
     */
    private val app get() = rule.activity.application as App
    /**
     * Must match the port of the session AppData saves, because the player URLs below are compared
     * as whole strings.
     */
    private val xtream = "http://127.0.0.1:18081"

    /**
     * Waits first, because onNodeWithText fails at once when no node with that text is composed
     * yet.
     */
    private fun click(text: String) {
        rule.waitForText(text)
        rule.onNodeWithText(text).performClick()
    }

    private fun gone(text: String) = rule.waitFor("\"$text\" gone") { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Home's section chip, pressed through its click action: phone and TV homes place it differently. */
    private fun openGrid(section: String) {
        rule.waitForText("Noticias 24")
        rule.waitForText(section)
        rule.onNodeWithText(section).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun search(query: String) {
        rule.waitFor("the search field") { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
    }

    /** The ExoPlayer of the VOD screen on show, through its PlayerView. */
    private fun player(): ExoPlayer? {
        // Depth-first search from the decor view that returns the first PlayerView found, or null
        // if there is none.
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)?.player as? ExoPlayer
    }

    private fun awaitPlayer(url: String): ExoPlayer {
        // Only an exact match of the current media item's URI counts, so a player still on an
        // earlier item does not satisfy the wait.
        rule.waitFor("the player on $url") { player()?.currentMediaItem?.localConfiguration?.uri?.toString() == url }
        return player()!!
    }

    @Test fun moviesGridCategoriesAndSearch() {
        openGrid("Películas")
        rule.waitForText("El jardín de invierno")
        rule.onNodeWithText("Código de honor").assertExists()
        // With a fresh DataStore no title has a saved position, so this chip is absent; it shows
        // up at the end of vodPlayerPlaysSavesAndResumesPosition.
        rule.onNodeWithText("Continuar Viendo").assertDoesNotExist()
        click("Drama")
        gone("Código de honor")
        rule.onNodeWithText("La casa del lago").assertExists()
        search("v")
        // After "v" and 300 ms, "La casa del lago", which has no v, is still listed; only "vi"
        // removes it.
        rule.step(300)
        rule.onNodeWithText("La casa del lago").assertExists()
        search("vi")
        gone("La casa del lago")
        rule.onNodeWithText("El jardín de invierno").assertExists()
        rule.onNodeWithText("El último viaje").assertExists()
    }

    @Test fun detailsShowInfoTmdbCastAndToggleMyList() {
        openGrid("Películas")
        search("viaje")
        click("El último viaje")
        rule.waitForText("Un padre y su hija recorren el país en un viejo tren.")
        rule.onNodeWithText("2021", substring = true).assertExists()
        rule.waitForText("Tomás Ibarra")
        click("Agregar a mis favoritas")
        rule.waitForText("Quitar de mis favoritas")
        assertEquals(listOf("201" to "movie"), runBlocking { app.sessionStore.myList.first() }.map { it.id to it.type })
        click("Quitar de mis favoritas")
        rule.waitForText("Agregar a mis favoritas")
        assertEquals(0, runBlocking { app.sessionStore.myList.first() }.size)
    }

    @Test fun seriesEpisodesPerSeasonPlayWithTheSeriesHistory() {
        openGrid("Series")
        click("Series dramáticas")
        click("Los Herederos")
        click("Episodios")
        rule.waitForText("1. El testamento")
        rule.onNodeWithText("3. Traición").assertExists()
        rule.onNodeWithText("Los Herederos, temporada 1, episodio 1: El testamento.").assertExists()
        click("Temporada 2")
        rule.waitForText("2. El juicio")
        gone("1. El testamento")
        click("2. El juicio")
        // Season 2, episode 2 of series 301 plays from the /series path as id 301202, following
        // the same pattern as 301102 for season 1, episode 2 in RepositoriesTest.
        awaitPlayer("$xtream/series/demo1/demo1pass/301202.mp4")
        // Playing an episode records the series id 301, not the episode id, in the series history.
        rule.waitFor("the series in the history") { runBlocking { app.sessionStore.watchHistory("series").first() } == listOf("301") }
    }

    @Test fun vodPlayerPlaysSavesAndResumesPosition() {
        openGrid("Películas")
        search("viaje")
        click("El último viaje")
        click("Ver")
        var player = awaitPlayer("$xtream/movie/demo1/demo1pass/201.mp4")
        // Paused through the HUD, the video stays paused when the app comes back to the front.
        rule.onNodeWithContentDescription("Pausa").performSemanticsAction(SemanticsActions.OnClick)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // One step lets the lifecycle callbacks run before playWhenReady is read.
        rule.step()
        assertFalse(player.playWhenReady)
        rule.onNodeWithContentDescription("Reanudar").performSemanticsAction(SemanticsActions.OnClick)
        // The HUD is laid out for the landscape the player asks for; this screen stays portrait, so
        // the buttons are pressed through their click actions rather than by position.
        rule.onNodeWithContentDescription("Audio").performSemanticsAction(SemanticsActions.OnClick)
        // The stub movie has no extra audio tracks, so the dialog shows its empty-state message.
        rule.waitForText("Esta película no tiene pistas de audio adicionales.")
        click("Cancelar")
        // Waits for the audio dialog to close before the subtitles button is pressed.
        gone("Idioma de audio")
        rule.onNodeWithContentDescription("Subtítulos").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Esta película no tiene subtítulos disponibles.")
        click("Cancelar")

        // The test moves the playhead; the screen saves it as it closes.
        player.seekTo(95_000)
        rule.onNodeWithContentDescription("Atrás").performClick()
        // The details now offer "Reanudar", which resumes from the saved position.
        click("Reanudar")
        // The reopened screen creates a new ExoPlayer, so the variable is reassigned.
        player = awaitPlayer("$xtream/movie/demo1/demo1pass/201.mp4")
        // The resumed player must sit at exactly the 95000 ms set before closing.
        rule.waitFor("the seek to the saved position") { player.currentPosition == 95_000L }
        rule.onNodeWithContentDescription("Atrás").performClick()
        rule.waitForText("Reanudar")
        rule.onNodeWithContentDescription("Volver").performClick()
        // An empty query clears the earlier "viaje" filter, so the chip row is shown in full
        // again.
        search("")
        click("Continuar Viendo")
        rule.waitForText("El último viaje")
        // Only the movie with a saved position remains, so other titles leave the grid.
        gone("El jardín de invierno")
    }

    /** TV: the grid's categories beside the posters; details move through the chosen category. */
    @Config(qualifiers = "w960dp-h540dp-land")
    @Test fun tvGridAndDetailsWithinTheCategory() {
        openGrid("Películas")
        rule.waitForText("El jardín de invierno")
        click("Drama")
        gone("Código de honor")
        click("La casa del lago")
        rule.waitForText("Tres hermanos vuelven a la casa de su infancia.")
        // On TV, Right from the focused Ver button moves the details to the next title in Drama,
        // here "El último viaje".
        rule.onNodeWithText("Ver").requestFocus().performKeyInput { pressKey(Key.DirectionRight) }
        rule.waitForText("Un padre y su hija recorren el país en un viejo tren.")
    }

    /** TV: after Left moves to another series, "Reproducir Todo" plays and records the series on show. */
    @Config(qualifiers = "w960dp-h540dp-land")
    @Test fun tvPlayAllFollowsTheSeriesOnShow() {
        openGrid("Series")
        click("Series dramáticas")
        click("Los Herederos")
        rule.waitForText("Una familia se disputa la empresa del abuelo.")
        rule.onNodeWithText("Reproducir Todo").requestFocus().performKeyInput { pressKey(Key.DirectionLeft) }
        rule.waitForText("La vida en la sala de urgencias de un hospital.")
        click("Reproducir Todo")
        awaitPlayer("$xtream/series/demo1/demo1pass/302101.mp4")
        // The history holds only 302, so the series on show is recorded, not the one opened first.
        rule.waitFor("the series in the history") { runBlocking { app.sessionStore.watchHistory("series").first() } == listOf("302") }
    }
}
