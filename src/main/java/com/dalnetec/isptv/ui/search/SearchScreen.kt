package com.dalnetec.isptv.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.dalnetec.isptv.core.DeviceType

@Composable
fun SearchScreen(nav: NavController) {
    Box(Modifier.fillMaxSize()) { Text("Buscar", color = Color.White) }
}
