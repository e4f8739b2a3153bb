package com.dalnetec.isptv.ui.details

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.dalnetec.isptv.core.DeviceType

@Composable
fun EpisodesScreen(seriesId: String, nav: NavController, deviceType: DeviceType) {
    Box(Modifier.fillMaxSize()) { Text("Episodios", color = Color.White) }
}
