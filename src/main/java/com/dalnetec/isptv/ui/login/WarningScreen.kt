/*
 * Shows a blocking notice for an account whose status makes it unusable, with that status rendered
 * through statusText. Its single button clears the stored session on a coroutine, then opens login
 * with the whole back stack removed.
 */
package com.dalnetec.isptv.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.ui.details.NovaDark
import com.dalnetec.isptv.ui.navigation.Routes
import kotlinx.coroutines.launch

/** Cuenta vencida, suspendida o deshabilitada; la salida cierra la sesión y vuelve al login. */
@Composable
fun WarningScreen(status: String, nav: NavController) {
    val app = LocalContext.current.applicationContext as App
    // The scope is tied to this composition, so leaving the screen cancels a clear that is still
    // in progress.
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().background(NovaDark).padding(32.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Known statuses are translated and any other status is shown lowercased. For example,
        // "Expired" gives "Cuenta vencida", while "Paused" gives "Cuenta paused".
        Text("Cuenta ${statusText(status)}", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("Tu servicio no está disponible en este momento. Contacta a tu proveedor para renovarlo.",
            color = Color(0xFFB6BFCE), fontSize = 15.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                scope.launch {
                    // The session is cleared before navigating, so login starts with no stored
                    // session. popUpTo(0) inclusive empties the back stack, so Back from login
                    // cannot return here.
                    app.sessionStore.clearSession()
                    nav.navigate(Routes.LOGIN) { popUpTo(0) { inclusive = true } }
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5BA0E6)),
        ) { Text("Volver al inicio de sesión") }
    }
}
