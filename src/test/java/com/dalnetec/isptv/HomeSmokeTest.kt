package com.dalnetec.isptv

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeSmokeTest {
    @get:Rule(order = 0) val stubs = Stubs()
    @get:Rule(order = 1) val data = AppData("demo1", "demo1pass")
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun savedSessionGoesHome() {
        rule.waitForText("Noticias 24")
        rule.waitForText("Guía TV")
    }
}
