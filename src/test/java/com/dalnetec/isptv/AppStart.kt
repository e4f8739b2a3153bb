/*
 * Launches MainActivity against the stub servers under Robolectric's native graphics and waits
 * until the Compose tree shows any text. It then lets the UI run further before logging every
 * visible text and saving a PNG of the root node. The device property decides the screen
 * qualifiers before launch, so the same flow renders either layout.
 */
package com.dalnetec.isptv

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers
import java.io.File

/**
 * The app's start (README): the stub servers, then MainActivity as a phone, or as a TV with
 * -Ddevice=tv; waits for the first screen, prints its texts and writes target/start-<device>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * An empty rule, because the activity is launched by hand through ActivityScenario once the
     * stubs are up and the qualifiers are set.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        StubServers.start()
        val device = System.getProperty("device") ?: "phone"
        // Qualifiers have to be in place before launch, since the activity takes its configuration
        // when it is created.
        if (device == "tv") RuntimeEnvironment.setQualifiers("w960dp-h540dp-land")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitFor("the first screen", 30_000) { texts().isNotEmpty() }
            // Thirty more steps after the first text appears, so content that arrives later is in
            // the capture too.
            repeat(30) { rule.step() }
            println("== ${texts().joinToString("\n== ")}")
            val png = File("target/start-$device.png")
            // PNG is lossless, so the quality argument of 100 has no effect; the target directory
            // must already exist or opening the stream throws.
            png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.absolutePath}")
        }
    }

    private fun texts() = rule.screenTexts()
}
