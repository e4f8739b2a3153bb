package com.dalnetec.isptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.StubServers

/** The live player opened from the home and from the guide, on the stubs, logged in. */
@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    @get:Rule(order = 0) val stubs = Stubs()
    @get:Rule(order = 1) val data = AppData("demo1", "demo1pass")
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private val xtream = "http://127.0.0.1:${StubServers.XTREAM_PORT}"

    /** The titles of the programme on air on channel [id] and of the [n] - 1 after it, as the stub's short EPG gives them. */
    private fun stubTitles(id: String, n: Int) =
        Json.parseToJsonElement(URL("$xtream/player_api.php?username=demo1&password=demo1pass&action=get_short_epg&stream_id=$id&limit=$n").readText())
            .jsonObject["epg_listings"]!!.jsonArray.map { String(Base64.getDecoder().decode(it.jsonObject["title"]!!.jsonPrimitive.content)) }

    private fun engineGets(id: String, ext: String) = "$xtream/live/demo1/demo1pass/$id.$ext".let { url ->
        rule.waitFor("the engine to get $url") { ShadowLog.getLogsForTag("ISPTV-PLAYER").any { it.msg.endsWith("-> $url") } }
    }

    /** Waits until the screen before the player (home or guide, both with "Guía TV") has left. */
    private fun playerAlone() = rule.waitFor("the player alone") { rule.onAllNodesWithText("Guía TV").fetchSemanticsNodes().isEmpty() }

    /**
     * On a phone: the second tap on a home channel opens it with its name and programme and hands the engine its URL
     * in the saved format; the buttons move through the home's "top" list in order and wrap at both ends; the info bar
     * hides by itself; back returns home.
     */
    @Test fun channelFromHomeZapsThroughItsCategory() {
        runBlocking { ApplicationProvider.getApplicationContext<App>().sessionStore.setStreamFormat("ts") }
        rule.waitForText("Noticias 24")
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performSemanticsAction(SemanticsActions.ScrollToIndex) { it(1) }
        rule.step()
        rule.onAllNodesWithText("Deportes 1").onLast().performClick()
        rule.step(500)
        rule.onAllNodesWithText("Deportes 1").onLast().performClick()
        ShadowLog.clear()
        playerAlone()
        rule.waitForText(stubTitles("103", 1)[0])
        rule.onNodeWithText("Deportes 1").assertExists()
        engineGets("103", "ts")

        rule.onNodeWithContentDescription("Canal anterior").performClick()
        rule.waitForText("Noticias 24")
        engineGets("101", "ts")
        rule.onNodeWithContentDescription("Canal anterior").performClick()
        rule.waitForText("Kids Club")
        rule.onNodeWithContentDescription("Canal siguiente").performClick()
        rule.waitForText("Noticias 24")

        rule.waitFor("the info bar to hide") { rule.onAllNodesWithText("Noticias 24").fetchSemanticsNodes().isEmpty() }
        rule.onRoot().performClick()
        rule.step()
        rule.onNodeWithContentDescription("Atrás").performClick()
        rule.waitForText("Guía TV")
    }

    /**
     * On a TV: the guide lists the channels with the stub's programmes on air and after; choosing one plays
     * that channel, and the remote's down key moves to the next channel of its category.
     */
    @Test @Config(qualifiers = "w960dp-h540dp-land")
    fun guideOpensTheChosenChannel() {
        rule.waitForText("Guía TV")
        rule.onNodeWithText("Guía TV").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitFor("the home to leave") { rule.onAllNodesWithContentDescription("Buscar").fetchSemanticsNodes().isEmpty() }
        val (now, next) = stubTitles("103", 2)
        rule.waitForText(now)
        rule.waitForText(next)
        rule.onNodeWithText("Noticias 24").assertExists()

        rule.onNodeWithText(now).performSemanticsAction(SemanticsActions.OnClick)
        playerAlone()
        rule.waitForText("Deportes 1")
        rule.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        rule.waitForText("Deportes 2")
    }
}
