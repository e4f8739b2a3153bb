/*
 * Hosts the whole Compose UI in one activity. It calls VlcProvider.prewarm, computes deviceType()
 * once and hands it to the navigation host. It wraps the app in a black box padded by the screen
 * margin from the session store. It also copies every picture-in-picture change into PipState.
 */
package com.dalnetec.isptv

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalnetec.isptv.core.deviceType
import com.dalnetec.isptv.player.VlcProvider
import com.dalnetec.isptv.ui.navigation.AppNavHost
import com.dalnetec.isptv.ui.player.PipState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as App
        VlcProvider.prewarm(this)
        // Computed once per onCreate, outside setContent, so recomposition never recalculates it;
        // an activity recreation computes it again.
        val type = deviceType()
        setContent {
            // Margen de pantalla de Ajustes (TV con overscan), alrededor de toda la app.
            val margin by app.sessionStore.screenMargin.collectAsState(initial = 0)
            Box(Modifier.fillMaxSize().background(Color.Black).padding(margin.dp)) {
                AppNavHost(type)
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Set after the superclass call on every change, so code that reads PipState.inPip sees
        // the current mode.
        PipState.inPip = isInPictureInPictureMode
    }
}
