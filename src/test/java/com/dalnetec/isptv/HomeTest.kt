package com.dalnetec.isptv

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.dalnetec.isptv.data.prefs.SessionStore
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import stubs.StubServers

/** Home through MainActivity on the stubs, logged in as demo1. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    @get:Rule(order = 0) val stubs = Stubs()
    @get:Rule(order = 1) val data = AppData("demo1", "demo1pass")
    @get:Rule(order = 2) val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val xtream = "http://127.0.0.1:${StubServers.XTREAM_PORT}"
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Saves what the test needs on top of demo1's session, then starts the app. */
    private fun start(setup: suspend SessionStore.() -> Unit = {}) {
        runBlocking { app.sessionStore.setup() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun close() { scenario?.close() }

    private fun logs() = ShadowLog.getLogsForTag("ISPTV-PLAYER").map { it.msg }

    /** Waits for the player's log; snapshot writes are applied each step, as frames would (no tree query does it here). */
    private fun waitForLog(what: String, timeoutMs: Long = 60_000, match: (String) -> Boolean) =
        rule.waitFor(what, timeoutMs) { Snapshot.sendApplyNotifications(); logs().any(match) }
    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    private fun user() = runBlocking { app.sessionStore.user.first() }

    /** Lists with EPG, a category changes the list, first tap previews the channel, second opens the player. */
    @Test fun phoneHome() {
        start()
        val epg = runBlocking { app.homeRepository.fetchEpg("101").title }
        rule.waitForText("Noticias 24")
        rule.waitForText(epg)
        rule.onNodeWithText("Noticias").performClick()
        rule.waitForText("Canal Informativo")
        rule.waitFor("the other top channels to go") { gone("Deportes 1") }
        rule.onNodeWithText("Canal Informativo").performClick()
        waitForLog("the preview of 102") { it.endsWith("-> $xtream/live/demo1/demo1pass/102.m3u8") }
        rule.onAllNodesWithText("Canal Informativo").onLast().performClick()
        rule.waitFor("the live player") { rule.onAllNodesWithContentDescription("Buscar").fetchSemanticsNodes().isEmpty() }
        assertTrue(gone("DEMO GRATIS"))
    }

    /** The update dialog's counts, then logout → login with the session cleared. */
    @Test fun updateThenLogout() {
        start()
        rule.waitForText("Noticias 24")
        rule.onNodeWithContentDescription("Actualizar").performClick()
        rule.waitForText("10 canales")
        rule.waitForText("8 películas")
        rule.waitForText("4 series")
        rule.onNodeWithText("Cerrar").performClick()
        rule.waitFor("the dialog to close") { gone("Cerrar") }
        rule.onNodeWithContentDescription("Cerrar sesión").performClick()
        rule.waitForText("¿Cerrar sesión?")
        rule.onNodeWithText("Cerrar sesión").performClick()
        rule.waitForText("DEMO GRATIS")
        assertEquals("", user())
    }

    /** The panel deactivates the device; the heartbeat ends the session with its dialog. */
    @Test fun deactivatedDeviceEndsSession() {
        val reg = URL("http://127.0.0.1:${StubServers.PANEL_PORT}/register_device.php?api_key=${AppConfig.apiKey}" +
            "&username=demo1&password=demo1pass&mac=home-test&model=x").readText()
        val code = Regex("\"code\":\"(\\w+)\"").find(reg)!!.groupValues[1]
        start { saveSession("demo1", "demo1pass", xtream, code, "code") }
        rule.waitForText("Noticias 24")
        admin("deactivate?code=$code")
        rule.waitForText("Sesión finalizada", timeoutMs = 90_000)
        assertEquals("", user())
        rule.onNodeWithText("Entendido").performClick()
        rule.waitForText("DEMO GRATIS")
    }

    /** The demo ends when its time is up, not before (start in seconds, duration in seconds). */
    @Test fun demoEndsWhenItsTimeIsUp() {
        start { saveSession("demo1", "demo1pass", xtream, "", "login-demo"); setDemoTimer(120) }
        rule.waitForText("Noticias 24")
        repeat(10) { rule.step() }
        assertTrue(gone("Demo finalizada"))
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS)
        rule.waitForText("Demo finalizada")
        assertEquals("", user())
    }

    /** The tutorial is shown once after login (pendingTutorial), then the flag is cleared. */
    @Test fun pendingTutorialShownOnce() {
        start { setPendingTutorial(true) }
        rule.waitForText("Cerrar")
        assertFalse(runBlocking { app.sessionStore.pendingTutorial.first() })
        rule.onNodeWithText("Cerrar").performClick()
        rule.waitFor("the tutorial to close") { gone("Cerrar") }
        rule.waitForText("Noticias 24")
    }

    /** On a TV: sidebar, header sections, rows with EPG, preview; account and tutorial overlays. */
    @Config(qualifiers = "w960dp-h540dp-land")
    @Test fun tvHome() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)   // a TV has no touch mode
        start()
        val epg = runBlocking { app.homeRepository.fetchEpg("101").title }
        rule.waitForText("Noticias 24")
        rule.waitForText(epg)
        listOf("Guía TV", "Películas", "Series", "Tutorial").forEach { rule.onNodeWithText(it).assertExists() }
        listOf("Buscar", "Mis Favoritos", "Mi Cuenta", "Actualizar", "Cerrar sesión").forEach { rule.onNodeWithContentDescription(it).assertExists() }
        scenario!!.onActivity { a ->
            fun on(v: View): Boolean = v.keepScreenOn || (v is ViewGroup && (0 until v.childCount).any { on(v.getChildAt(it)) })
            assertTrue(on(a.window.decorView))
        }
        // The d-pad passes over a tab and comes back to the selected one within 400 ms: no switch.
        rule.onNodeWithText("Infantil").requestFocus()
        rule.onNodeWithText("Destacados").requestFocus()
        rule.step(1_000)
        rule.step()
        assertTrue(gone("Dibujos TV"))
        rule.onNodeWithText("Infantil").performClick()
        rule.waitForText("Dibujos TV")
        rule.waitFor("the top channels to go") { gone("Noticias 24") }
        rule.onNodeWithText("demo1").performClick()
        rule.waitForText("Datos de la cuenta")
        rule.waitForText("01/01/2036")
        rule.onNodeWithText("Cerrar").performClick()
        rule.waitFor("the account to close") { gone("Datos de la cuenta") }
        rule.onNodeWithText("Tutorial").performClick()
        rule.waitForText("Cerrar")
    }

    /** Exo gets the stub's playlist; when no variant plays, the relay serves the source on its local URL. */
    @Test fun exoThenRelay() {
        start()
        val src = "$xtream/live/demo1/demo1pass/101.m3u8"
        waitForLog("the relay", 90_000) { it.endsWith("/relay.ts") }
        val exo = logs().dropWhile { !it.endsWith("-> $src") }.takeWhile { !it.contains("variante 2/") }
        assertTrue(exo.isNotEmpty() && exo.none { it.contains("ERROR") })
        val local = logs().last { it.endsWith("/relay.ts") }.substringAfter("-> ")
        assertTrue(URL(local).readText().startsWith("#EXTM3U"))
    }

    /** "internal" without the hardware that prefers Exo plays through libVLC. */
    @Test fun internalUsesLibVlc() {
        start { setPlayerType("internal") }
        waitForLog("libVLC playing") { it == "VLC reproduciendo" }
        assertTrue(logs().none { it.startsWith("Exo") })
    }
}
