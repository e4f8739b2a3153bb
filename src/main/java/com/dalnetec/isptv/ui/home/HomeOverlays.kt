/*
 * Draws the Home screen's overlays, each driven by state on HomeViewModel. These are an error
 * panel with retry, logout confirmation, update progress, session-ended notice, tutorial video and
 * account details. Each condition is checked on its own, so more than one overlay can show at
 * once. Closing an overlay either resets its flag on the view model or calls a view model action.
 * The tutorial owns a player it creates and releases. The account panel reads the session store
 * and asks the auth repository for the expiry.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.dalnetec.isptv.App
import com.dalnetec.isptv.R
import com.dalnetec.isptv.player.PlayerFactory
import com.dalnetec.isptv.ui.details.LatoBold
import com.dalnetec.isptv.ui.details.LatoRegular
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first

/* Diálogos y paneles del Home, los mismos en celular y TV: cierre de sesión, actualización,
 * sesión terminada, tutorial y datos de la cuenta. */

private val DialogBg = Color(0xFF10141B)
/**
 * Used for secondary dialog text and for the dismiss button label.
 */
private val Muted = Color(0xFFB6BFCE)

@Composable
internal fun HomeOverlays(vm: HomeViewModel, c: HomeColors) {
    // The retry panel shows only when there is an error and no channels; if channels are already
    // loaded, an error leaves the list in place.
    if (vm.errorMsg.isNotBlank() && vm.channels.isEmpty()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(vm.errorMsg, color = Muted, fontFamily = LatoRegular, fontSize = 15.sp)
            TextButton(onClick = vm::reload) { Text("Reintentar", color = c.tvHeader, fontFamily = LatoBold) }
        }
    }
    // The flag is cleared before logout() runs, so the dialog is gone whatever logout goes on to
    // do.
    if (vm.showLogoutConfirm) {
        HomeDialog(
            c,
            title = "¿Cerrar sesión?",
            text = { Text("Se cerrará la sesión en este equipo.", fontFamily = LatoRegular) },
            confirm = "Cerrar sesión", onConfirm = { vm.showLogoutConfirm = false; vm.logout() },
            dismiss = stringResource(R.string.cancel), onDismiss = { vm.showLogoutConfirm = false },
        )
    }
    // The title follows vm.updateFinished. The button and a dismiss request both call
    // dismissUpdateDialog, so the dialog closes the same way either way.
    if (vm.showUpdateDialog) {
        HomeDialog(
            c,
            title = if (vm.updateFinished) "Contenido actualizado" else "Actualizando contenido",
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    UpdateRowLine("TV en vivo", vm.updLive, "canales", c)
                    UpdateRowLine("Películas", vm.updMovies, "películas", c)
                    UpdateRowLine("Series", vm.updSeries, "series", c)
                }
            },
            confirm = "Cerrar", onConfirm = vm::dismissUpdateDialog, onDismiss = vm::dismissUpdateDialog,
        )
    }
    // Shown whenever sessionEnded is non-null. The action is remembered per view model, so the
    // same instance survives recomposition.
    vm.sessionEnded?.let { reason ->
        // Sin salida por fuera: la sesión ya se borró y solo "Entendido" lleva al login.
        val dismissed = remember(vm) { SessionEndedDismissedAction(vm) }
        HomeDialog(
            c,
            title = if (reason == SessionEndReason.DEMO_EXPIRED) "Demo finalizada" else "Sesión finalizada",
            text = {
                Text(
                    if (reason == SessionEndReason.DEMO_EXPIRED) "Tu periodo de prueba terminó. Contacta a tu proveedor para seguir viendo."
                    else "Este equipo fue desactivado por tu proveedor.",
                    fontFamily = LatoRegular,
                )
            },
            confirm = "Entendido", onConfirm = dismissed, onDismiss = {},
        )
    }
    // tutorialUrl() is called on each recomposition while shown. The overlay's player is keyed by
    // that URL, so a different URL would build a new player.
    if (vm.showTutorial) TutorialOverlay(vm.tutorialUrl()) { vm.showTutorial = false }
    if (vm.showAccount) AccountOverlay(c) { vm.showAccount = false }
}

/**
 * The dismiss button is drawn only when a label is given. onDismiss serves both that button and
 * outside taps or Back.
 */
@Composable
private fun HomeDialog(
    c: HomeColors,
    title: String,
    text: @Composable () -> Unit,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismiss: String? = null,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm, color = c.tvHeader, fontFamily = LatoBold) } },
        dismissButton = dismiss?.let { { TextButton(onClick = onDismiss) { Text(it, color = Muted, fontFamily = LatoBold) } } },
        title = { Text(title, fontFamily = LatoBold) },
        text = text,
        containerColor = DialogBg,
        titleContentColor = Color.White,
        textContentColor = Muted,
    )
}

/**
 * The 240dp minimum width keeps the three rows the same width, so the status column lines up.
 */
@Composable
private fun UpdateRowLine(label: String, row: UpdateRow, unit: String, c: HomeColors) {
    Row(Modifier.widthIn(min = 240.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, fontFamily = LatoRegular, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // Each state maps to a spinner, a count or an error label. For DONE with count 120 and
        // unit "canales", the text is "120 canales".
        when (row.state) {
            UpdateRowState.LOADING -> CircularProgressIndicator(Modifier.size(16.dp), color = c.tvHeader, strokeWidth = 2.dp)
            UpdateRowState.DONE -> Text("${row.count} $unit", color = c.tvHeader, fontFamily = LatoBold, fontSize = 15.sp)
            UpdateRowState.ERROR -> Text("Error", color = Color(0xFFFF6B6B), fontFamily = LatoBold, fontSize = 15.sp)
        }
    }
}

/** El video del tutorial a pantalla completa (ExoPlayer de [PlayerFactory]); se cierra al terminar, con Atrás o "Cerrar". */
@Composable
private fun TutorialOverlay(url: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // The player is created once per URL, already prepared and set to play as soon as it is ready.
    val player = remember(url) {
        PlayerFactory.create(context).apply { setMediaItem(MediaItem.fromUri(url)); prepare(); playWhenReady = true }
    }
    // Keyed on the player. It listens for the end of playback and, on dispose, removes the
    // listener and releases the player so it stops and frees its resources when the overlay
    // leaves.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            // Reaching STATE_ENDED closes the overlay the same way the button and Back do.
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) onClose() }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener); player.release() }
    }
    // usePlatformDefaultWidth = false lets the dialog fill the screen instead of using the
    // platform's dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val closeFocus = remember { FocusRequester() }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The factory runs once and attaches the remembered player to the new view.
            AndroidView(
                factory = { PlayerFactory.createPlayerView(it).apply { this.player = player } },
                modifier = Modifier.fillMaxSize(),
            )
            TextButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).focusRequester(closeFocus)) {
                Text("Cerrar", color = Color.White, fontFamily = LatoBold)
            }
        }
        // Moves focus to "Cerrar" so OK on the D-pad closes the overlay; runCatching absorbs the
        // throw if the requester is not attached yet.
        LaunchedEffect(Unit) { runCatching { closeFocus.requestFocus() } }
    }
}

/**
 * expiry stays empty until a positive expiry is known.
 */
private data class AccountInfo(val user: String, val server: String, val loginType: String, val expiry: String)

/** Datos de la sesión: usuario, servidor, tipo de acceso y vencimiento (de la comprobación de la cuenta). */
@Composable
private fun AccountOverlay(c: HomeColors, onClose: () -> Unit) {
    val app = LocalContext.current.applicationContext as App
    val session = app.sessionStore
    /**
     * The state starts as null. Each session value is read from the first emission of its flow.
     */
    val info by produceState<AccountInfo?>(null) {
        val user = session.user.first(); val pass = session.pass.first(); val server = session.serverUrl.first()
        // Only "code" and "login-demo" get their own labels; any other login type, including
        // unknown ones, reads as user and password.
        val type = when (session.loginType.first()) {
            "code" -> "Código de activación"
            "login-demo" -> "Demo"
            else -> "Usuario y contraseña"
        }
        // User, server and access type appear at once with an empty expiry while the expiry
        // request is still running.
        value = AccountInfo(user, server, type, "")
        // A null result is treated as 0, which leaves the expiry blank.
        val exp = app.authRepository.accountExpiry(server, user, pass) ?: 0L
        // The value is taken as seconds and multiplied by 1000 for Date's milliseconds. It is
        // formatted day/month/year in the device locale.
        if (exp > 0) value = AccountInfo(user, server, type, SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(exp * 1000)))
    }
    Dialog(onDismissRequest = onClose) {
        val closeFocus = remember { FocusRequester() }
        Column(Modifier.widthIn(min = 300.dp, max = 420.dp).clip(RoundedCornerShape(12.dp)).background(DialogBg).padding(24.dp)) {
            Text("Datos de la cuenta", color = Color.White, fontFamily = LatoBold, fontSize = 20.sp)
            Spacer(Modifier.height(16.dp))
            // Nothing but the title and button shows until the first value arrives.
            info?.let { i ->
                AccountLine("Usuario", i.user, c)
                AccountLine("Servidor", i.server, c)
                AccountLine("Acceso", i.loginType, c)
                // The "Vence" row appears only after a positive expiry has replaced the empty
                // string.
                if (i.expiry.isNotBlank()) AccountLine("Vence", i.expiry, c)
            }
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End).focusRequester(closeFocus)) {
                Text("Cerrar", color = c.tvHeader, fontFamily = LatoBold)
            }
        }
        LaunchedEffect(Unit) { runCatching { closeFocus.requestFocus() } }
    }
}

/**
 * The fixed 90dp label column keeps the values aligned.
 */
@Composable
private fun AccountLine(label: String, value: String, c: HomeColors) {
    Row(Modifier.padding(vertical = 4.dp)) {
        Text(label, color = c.sidebarText, fontFamily = LatoRegular, fontSize = 14.sp, modifier = Modifier.width(90.dp))
        Text(value, color = Color.White, fontFamily = LatoBold, fontSize = 14.sp)
    }
}
