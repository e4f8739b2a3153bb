package com.dalnetec.isptv

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * From the phone home on the stubs: search, My List, sports and settings. A common phone
 * size, where the home's chip row reaches "Deportes" and the search's three groups fit on screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SectionsTest {
    @get:Rule(order = 0) val stubs = Stubs()
    @get:Rule(order = 1) val data = AppData("demo1", "demo1pass")
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<App>()

    /** The node's click action: also reaches settings below the phone screen's fold. */
    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /** From the home's header icon or chip, until the home has gone (its texts also name programmes and titles). */
    private fun open(icon: String) {
        rule.waitForText("Guía TV")
        rule.onNodeWithContentDescription(icon).performSemanticsAction(SemanticsActions.OnClick)
        gone("Guía TV")
    }
    /** Back, and the screen transition's time. */
    private fun back() { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; repeat(10) { rule.step() } }
    private fun gone(text: String) = rule.waitFor("\"$text\" gone") { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun type(q: String) {
        rule.waitFor("text field") { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextReplacement(q)
    }

    /** Live channels, movies and series by name, grouped; a title opens details, a channel the live player. */
    @Test fun searchFindsChannelsMoviesAndSeries() {
        open("Buscar")
        type("zq")
        rule.waitForText("No se encontraron resultados", substring = true)
        type("di")
        for (t in listOf("Canales en vivo", "Dibujos TV", "Código de honor", "Código Rojo")) rule.waitForText(t)
        click("Código de honor")
        rule.waitForText("Agregar a mis favoritas")
        back()
        rule.waitForText("Dibujos TV")
        click("Dibujos TV")
        gone("Canales en vivo")
        back()
        rule.waitForText("Canales en vivo")
    }

    /** Titles added from details, newest first; "series" opens the series details. */
    @Test fun myListShowsAddedTitles() {
        open("Mis Favoritos")
        rule.waitForText("Tu lista está vacía", substring = true)
        back()
        open("Buscar")
        for (title in listOf("El último viaje", "Los Herederos")) {
            type(title.takeLast(6))
            rule.waitForText(title); click(title)
            rule.waitForText("Agregar a mis favoritas"); click("Agregar a mis favoritas")
            rule.waitForText("Quitar de mis favoritas")
            back()
        }
        back()
        open("Mis Favoritos")
        rule.waitForText("El último viaje")
        val series = rule.onNodeWithText("Los Herederos").getBoundsInRoot()
        assertTrue(series.left < rule.onNodeWithText("El último viaje").getBoundsInRoot().left)
        click("Los Herederos")
        rule.waitForText("Episodios")
    }

    /** The ESPN-style config's leagues; an event opens the channel it names. */
    @Test fun sportsListsLeaguesAndOpensEventChannel() {
        open("Deportes")
        rule.waitForText("LaLiga")
        rule.waitForText("Liga MX")
        rule.onNodeWithContentDescription("Ver en Deportes 1", useUnmergedTree = true).assertExists()
        click("América vs. Guadalajara")
        gone("Liga MX")
        back()
        rule.waitForText("Liga MX")
    }

    /** Player type, sort and margin reach the preview, the catalogue and the whole app. */
    @Test fun settingsChangePreviewSortAndMargin() {
        rule.waitForText("Noticias 24")
        assertEquals("El jardín de invierno", runBlocking { app.contentRepository.items("movies") }.first().name)
        open("Mi Cuenta")
        rule.waitForText("demo1")
        rule.waitForText("01/01/2036 00:00")
        val left = rule.onNodeWithContentDescription("Volver").getBoundsInRoot().left
        click("VLC"); click("Por nombre"); click("20 dp")
        rule.waitFor("margin") { (rule.onNodeWithContentDescription("Volver").getBoundsInRoot().left - left).value in 19f..21f }
        rule.waitFor("sorted by name") { runBlocking { app.contentRepository.items("movies") }.first().name == "Código de honor" }
        back()
        rule.waitFor("VLC preview") { findView(rule.activity.window.decorView) }
    }

    /** A wrong PIN keeps the hidden categories closed; a hidden live category leaves the home. */
    @Test fun hiddenCategoriesBehindPin() {
        rule.waitForText("Kids Club")
        open("Mi Cuenta")
        rule.waitForText("Establecer PIN"); click("Establecer PIN")
        type("1234"); click("Aceptar")
        rule.waitForText("Cambiar PIN")
        click("Administrar categorías")
        type("0000"); click("Aceptar")
        rule.waitForText("PIN incorrecto")
        assertTrue(rule.onAllNodesWithText("Infantil").fetchSemanticsNodes().isEmpty())
        type("1234"); click("Aceptar")
        rule.waitForText("Infantil"); click("Infantil")
        rule.waitFor("Infantil hidden") { rule.onAllNodes(hasText("Infantil") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        back()
        rule.waitForText("Noticias 24")
        assertTrue(rule.onAllNodesWithText("Kids Club").fetchSemanticsNodes().isEmpty())
    }

    /** Logout clears the saved session and opens login with nothing left to go back to. */
    @Test fun logoutFromSettings() {
        open("Mi Cuenta")
        rule.waitForText("Cerrar sesión"); click("Cerrar sesión")
        rule.waitForText("¿Cerrar sesión?")
        rule.onAllNodesWithText("Cerrar sesión")[1].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Iniciar Sesión")
        assertEquals("", runBlocking { app.sessionStore.user.first() })
        back()
        assertTrue(rule.activity.isFinishing)
    }

    private fun findView(v: View): Boolean = v is VLCVideoLayout || (v is ViewGroup && (0 until v.childCount).any { findView(v.getChildAt(it)) })
}
