package com.dalnetec.isptv.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.R
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.data.panel.AuthRepository
import com.dalnetec.isptv.ui.navigation.Routes
import kotlinx.coroutines.flow.first

/**
 * Carga el branding del panel y decide la primera pantalla: login sin sesión; con sesión, la
 * cuenta se vuelve a comprobar en su servidor (activa → home, rechazada → login sin la sesión,
 * si no → warning/{estado}).
 */
@Composable
fun SplashScreen(deviceType: DeviceType, nav: NavController) {
    val app = LocalContext.current.applicationContext as App
    LaunchedEffect(Unit) {
        // Sin panel se sigue con el branding por defecto.
        runCatching { app.brandingRepository.load() }
        val s = app.sessionStore
        val user = s.user.first()
        val dest = if (user.isBlank()) Routes.LOGIN else {
            // Un servidor que no responde no cierra la sesión: el Home muestra su caché.
            when (val status = app.authRepository.accountStatus(s.serverUrl.first(), user, s.pass.first())) {
                null, "Active" -> Routes.HOME
                AuthRepository.REFUSED -> { s.clearSession(); Routes.LOGIN }
                else -> "warning/$status"
            }
        }
        nav.navigate(dest) { popUpTo("splash") { inclusive = true } }
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Image(painterResource(R.drawable.logologin), contentDescription = null,
            modifier = Modifier.size(if (deviceType == DeviceType.TV) 260.dp else 180.dp, 120.dp))
        CircularProgressIndicator(Modifier.align(Alignment.BottomCenter).size(32.dp), color = Color(0xFF00A8E1))
    }
}
