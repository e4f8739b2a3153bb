package com.dalnetec.isptv

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val stubs = Stubs()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** The splash loads the panel's branding (login by password and code, demo on), then login. */
    @Test fun splashLoadsBrandingThenLogin() {
        rule.waitForText("CÓDIGO DE ACTIVACIÓN")
        rule.onNodeWithText("Iniciar Sesión").assertExists()
        rule.onNodeWithText("DEMO GRATIS").assertExists()
    }
}
