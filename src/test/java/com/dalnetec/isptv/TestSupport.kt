package com.dalnetec.isptv

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.rules.ExternalResource
import stubs.StubServers
import java.net.HttpURLConnection
import java.net.URL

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

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000, substring: Boolean = false) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
