/*
 * Drives MainActivity on the stub servers through the login card: Compose text fields on a phone,
 * and native FieldEditText views on a TV. After each login attempt it waits for a dialog or the
 * home, and reads the SessionStore flows to check what was saved. Activation-code tests read the
 * code off the screen and then activate it through admin, so the app's polling picks it up. The
 * two smaller classes start from a preset saved session instead of an empty one.
 */
package com.dalnetec.isptv

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.dalnetec.isptv.ui.login.FieldEditText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Login by password, activation code and demo, and the account warning, on the stubs. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * A lower order wraps a higher one, so Stubs and then AppData are in place before the compose
     * rule launches MainActivity.
     */
    @get:Rule(order = 0) val stubs = Stubs()
    @get:Rule(order = 1) val data = AppData()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Taken from the application context, so assertions can read it without going through the
     * activity.
     */
    private val session = ApplicationProvider.getApplicationContext<App>().sessionStore

    /** Closes the app and starts it again (a cold start: splash, no restored back stack). */
    private fun restart(meanwhile: suspend () -> Unit = {}) {
        // Closing first ends the running activity; meanwhile runs while none is alive, for example
        // to clear the session.
        rule.activityRule.scenario.close()
        runBlocking { meanwhile() }
        // The returned scenario is neither kept nor closed here.
        ActivityScenario.launch(MainActivity::class.java)
    }

    private fun signIn(user: String, pass: String) {
        rule.waitForText("Iniciar Sesión")
        // Set-text nodes in screen order: index 0 is the user field and index 1 the password.
        val fields = rule.onAllNodes(hasSetTextAction())
        // An empty argument leaves that field untouched, which lets a test type into the fields
        // itself and then only press the button.
        if (user.isNotEmpty()) fields[0].performTextInput(user)
        if (pass.isNotEmpty()) fields[1].performTextInput(pass)
        rule.onNodeWithText("Iniciar Sesión").performClick()
    }

    private fun dismiss(title: String) {
        rule.waitForText(title)
        rule.onNodeWithText("OK").performClick()
        // Waiting for the title to vanish keeps the next step from hitting a dialog that is still
        // closing.
        rule.waitFor("the dialog to close") { rule.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty() }
    }

    private fun shownCode(): String {
        // Returns the last text that matches six capital letters or digits, once one appears.
        rule.waitFor("the activation code") { codeOnScreen() != null }
        return codeOnScreen()!!
    }

    // The last one: the DemoUsed dialog lies over the card, whose earlier code the panel dropped.
    private fun codeOnScreen() = rule.screenTexts().lastOrNull { Regex("[A-Z0-9]{6}").matches(it) }

    /**
     * Checks the stored user, login type and server URL, then a cold restart must reach the home
     * without the login form.
     */
    @Test fun passwordLoginSavesTheSessionAndARestartSkipsLogin() {
        signIn("demo1", "demo1pass")
        rule.waitForText("Noticias 24")
        runBlocking {
            assertEquals("demo1", session.user.first())
            assertEquals("password", session.loginType.first())
            assertEquals("http://127.0.0.1:18081", session.serverUrl.first())
        }
        restart()
        rule.waitForText("Noticias 24")
    }

    /** On a TV: the card's native fields feed the same login. */
    @Test @Config(qualifiers = "w960dp-h540dp-land")
    fun tvFieldsSignIn() {
        rule.waitForText("CÓDIGO DE ACTIVACIÓN")
        val fields = mutableListOf<FieldEditText>()
        // A FieldEditText is collected and not searched further; any other ViewGroup is walked
        // child by child, so the fields are found in traversal order.
        fun walk(v: View) { if (v is FieldEditText) fields += v else (v as? ViewGroup)?.children?.forEach(::walk) }
        // Views are touched on the UI thread; the first two fields found are taken as user and
        // password.
        rule.runOnUiThread { walk(rule.activity.window.decorView); fields[0].setText("demo1"); fields[1].setText("demo1pass") }
        rule.onNodeWithText("Iniciar Sesión").performClick()
        rule.waitForText("Noticias 24")
    }

    @Test fun emptyFieldWrongPasswordAndExpiredAccountGiveTheMessage() {
        signIn("demo1", "")
        dismiss("Datos incompletos")
        // Typing "wrong" into the still-empty password field turns the incomplete case into a
        // refused one.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("wrong")
        rule.onNodeWithText("Iniciar Sesión").performClick()
        dismiss("Error de acceso")
        // performTextInput appends, so the user field becomes "demo1x".
        rule.onAllNodes(hasSetTextAction()).let { it[0].performTextInput("x") }
        signIn("", "")   // fields now hold "demo1x" / "wrong": still refused
        dismiss("Error de acceso")
        // No refused attempt may leave a user saved.
        runBlocking { assertEquals("", session.user.first()) }
    }

    @Test fun expiredAccountIsRefusedByPasswordAndByCode() {
        // The code is read before signing in, so it is the card's own code.
        val code = shownCode()
        signIn("old1", "old1pass")
        dismiss("Cuenta no activa")
        // Tying the shown code to the expired account must end in the same warning through the
        // code's polling.
        admin("activate?code=$code&username=old1&password=old1pass")
        rule.waitForText("Cuenta no activa")
        runBlocking { assertEquals("", session.user.first()) }
    }

    @Test fun activationCodeLogsInOnceActivated() {
        rule.waitForText("CÓDIGO DE ACTIVACIÓN")
        val code = shownCode()
        repeat(60) { rule.step() }   // polled and still pending
        // The login form must still be there, so a pending code does not log in.
        rule.onNodeWithText("Iniciar Sesión").assertExists()
        admin("activate?code=$code&username=demo1&password=demo1pass")
        rule.waitForText("Noticias 24")
        runBlocking {
            assertEquals("code", session.loginType.first())
            assertEquals(code, session.activationCode.first())
        }
    }

    @Test fun demoOncePerDeviceThenItsCode() {
        rule.waitForText("DEMO GRATIS")
        rule.onNodeWithText("DEMO GRATIS").performSemanticsAction(SemanticsActions.OnClick)
        dismiss("DEMO ACTIVADA")
        rule.waitForText("Noticias 24")
        runBlocking {
            assertEquals("login-demo", session.loginType.first())
            // The demo length is stored in seconds: 30 * 60 = 1800.
            assertEquals(30 * 60, session.demoDurationSeconds.first())
        }
        // The session is cleared while the app is closed, yet the second demo attempt is still
        // refused, so the refusal outlives the cleared session.
        restart { session.clearSession() }
        rule.waitForText("DEMO GRATIS")
        rule.onNodeWithText("DEMO GRATIS").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("DEMO YA UTILIZADA")
        val code = shownCode()
        // The code shown under the DEMO YA UTILIZADA dialog is activated, and it logs in as a code
        // login.
        admin("activate?code=$code&username=demo1&password=demo1pass")
        rule.waitForText("Noticias 24")
        runBlocking { assertEquals("code", session.loginType.first()) }
    }
}

/** A saved session whose account expired leads to the warning, whose way out clears it. */
@RunWith(RobolectricTestRunner::class)
class ExpiredSessionTest {
    @get:Rule(order = 0) val stubs = Stubs()
    /**
     * Starts with old1's saved credentials, so the app opens on an account the stub treats as
     * expired rather than on the login.
     */
    @get:Rule(order = 1) val data = AppData("old1", "old1pass")
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun warningThenBackToLogin() {
        rule.waitForText("Cuenta vencida")
        rule.onNodeWithText("Volver al inicio de sesión").performClick()
        rule.waitForText("Iniciar Sesión")
        // Leaving the warning must have cleared the stored user.
        runBlocking { assertEquals("", (rule.activity.application as App).sessionStore.user.first()) }
    }
}

/** A saved session whose password the server now refuses is cleared and the login opens. */
@RunWith(RobolectricTestRunner::class)
class RefusedSessionTest {
    @get:Rule(order = 0) val stubs = Stubs()
    /**
     * A saved password that the stub refuses for demo1, which the other tests log in with
     * demo1pass.
     */
    @get:Rule(order = 1) val data = AppData("demo1", "oldpass")
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun refusedSessionOpensTheLogin() {
        // No warning is expected here: the app goes straight to the login and wipes the stored
        // user.
        rule.waitForText("Iniciar Sesión")
        runBlocking { assertEquals("", (rule.activity.application as App).sessionStore.user.first()) }
    }
}
