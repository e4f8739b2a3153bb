package com.dalnetec.isptv.ui.home

import android.app.ActivityManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.theme.LocalBranding

/** Home: canales en vivo con su EPG y la vista previa; celular o TV según [deviceType]. */
@Composable
fun HomeScreen(deviceType: DeviceType, nav: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    val vm: HomeViewModel = viewModel(factory = viewModelFactory {
        initializer {
            val lowRam = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
            HomeViewModel(app.homeRepository, app.brandingRepository, app.sessionStore, app.tmdbRepository, app.contentRepository, lowRam)
        }
    })
    LaunchedEffect(vm) {
        vm.nav.collect { dest ->
            when (dest) {
                HomeNav.ToLogin -> nav.navigate(Routes.LOGIN) { popUpTo(Routes.HOME) { inclusive = true } }
            }
        }
    }
    val cfg = LocalBranding.current ?: vm.cfg
    val colors = remember(cfg) { HomeColors.from(cfg) }
    Box(Modifier.fillMaxSize().background(Color(0xFF0B0E13))) {
        MobileHomeContent(vm, cfg, colors, nav)
    }
}
