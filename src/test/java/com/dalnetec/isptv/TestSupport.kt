package com.dalnetec.isptv

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dalnetec.isptv.data.prefs.dataStore
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import stubs.StubServers

/** The stub servers, started before the activity and reset to the data set for each test. */
class Stubs : ExternalResource() {
    override fun before() { StubServers.start(); admin("reset") }
}

/** The panel's admin calls (the stand-in for the ISP's web portal). */
fun admin(path: String, body: String? = null): String =
    (URL("http://127.0.0.1:${StubServers.PANEL_PORT}/admin/$path").openConnection() as HttpURLConnection).run {
        if (body != null) { requestMethod = "POST"; doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
        inputStream.bufferedReader().readText()
    }

/**
 * Waits for [text], driving the clocks by hand: a screen with an endless animation (the login's
 * rotating background) never gets idle. Each step is 100 ms of Compose and main-looper time.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000, substring: Boolean = false) =
    waitFor("\"$text\"", timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    mainClock.autoAdvance = false
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what; on screen: ${screenTexts()}" }
        step()
    }
}

/** Every text and content description on screen, dialogs included. */
fun ComposeTestRule.screenTexts(): List<String> = onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).flatMap { root ->
    generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
        .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } }
}

/** Lets [ms] of Compose and main-looper time pass (and a little real time, for the network). */
fun ComposeTestRule.step(ms: Long = 100) {
    mainClock.autoAdvance = false
    Snapshot.sendApplyNotifications()   // state written off the UI thread, seen without a UI query
    mainClock.advanceTimeBy(ms)
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    Thread.sleep(10)
}

/** Clears the app's saved data (DataStore outlives a test); with [user], saves a session on the stub's Xtream server. */
class AppData(private val user: String? = null, private val pass: String = "") : ExternalResource() {
    override fun before() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<App>()
        app.dataStore.edit { it.clear() }
        if (user != null) app.sessionStore.saveSession(user, pass, "http://127.0.0.1:${StubServers.XTREAM_PORT}", "", "password")
    }
}
