package com.dalnetec.isptv.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.panel.AuthRepository
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

sealed interface LoginNav { data object Home : LoginNav }

sealed interface LoginDialog {
    data object Busy : LoginDialog
    data class Message(val title: String, val message: String) : LoginDialog
    /** La demo ya se usó en este equipo: se muestra su código mientras se espera la activación. */
    data class DemoUsed(val code: String, val message: String) : LoginDialog
}

enum class CodeTone { GENERATING, NORMAL, SUCCESS, ERROR }

data class CodeUi(val code: String = "------", val status: String = "", val tone: CodeTone = CodeTone.GENERATING)

/** Login por usuario y contraseña, por código de activación o con la demo del panel. */
class LoginViewModel(
    private val brandingRepository: BrandingRepository,
    private val auth: AuthRepository,
    private val session: SessionStore,
    private val deviceId: String,
    private val deviceModel: String,
    private val homeRepository: HomeRepository,
    private val contentRepository: ContentRepository,
) : ViewModel() {

    val cfg: BrandingConfig get() = brandingRepository.branding.value ?: BrandingConfig()
    // contlogin1: usuario y contraseña; contlogin2: código; contlogin3: ambos.
    val showManual: Boolean get() = cfg.loginMode != "contlogin2"
    val showCode: Boolean get() = cfg.loginMode == "contlogin2" || cfg.loginMode == "contlogin3"
    val showDemo: Boolean get() = cfg.demoEnabled

    var user by mutableStateOf("")
    var pass by mutableStateOf("")
    var codeUi by mutableStateOf(CodeUi()); private set
    var demoButtonBusy by mutableStateOf(false); private set
    var dialog by mutableStateOf<LoginDialog?>(null); private set
    /** Acción del botón OK del diálogo de mensaje (p. ej. entrar tras la demo). */
    var pendingDialogClick: (() -> Unit)? = null; private set

    private val _nav = Channel<LoginNav>(Channel.BUFFERED)
    val nav = _nav.receiveAsFlow()
    private var pollJob: Job? = null

    init { if (showCode) generateCode() }

    fun dismissDialog() { dialog = null; pendingDialogClick = null }

    private fun message(title: String, text: String) { dialog = LoginDialog.Message(title, text) }

    fun onLoginClicked() {
        val u = user.trim(); val p = pass.trim()
        if (u.isEmpty() || p.isEmpty()) return message("Datos incompletos", "Ingresa tu usuario y tu contraseña.")
        dialog = LoginDialog.Busy
        viewModelScope.launch {
            val found = auth.findAccount(u, p)
            if (!accountUsable(found?.second)) return@launch
            val server = found!!.first
            val reg = runCatching { brandingRepository.api.registerDevice(AppConfig.apiKey, u, p, deviceId, deviceModel) }.getOrNull()
                ?: return@launch message("Sin conexión", "No se pudo conectar con el panel. Intenta de nuevo.")
            enter(u, p, server, reg.code, "password")
        }
    }

    /** true si la cuenta está activa; si no, dice por qué (null: rechazada o el servidor no responde). */
    private fun accountUsable(status: String?): Boolean {
        when (status) {
            "Active" -> return true
            null, AuthRepository.REFUSED -> message("Error de acceso", "Usuario o contraseña incorrectos, o el servidor no responde.")
            else -> message("Cuenta no activa", "Tu cuenta está ${statusText(status)}. Contacta a tu proveedor.")
        }
        return false
    }

    /** Pide un código nuevo para este equipo y espera a que se active en el panel. */
    fun generateCode() {
        pollJob?.cancel()
        codeUi = CodeUi(status = "Generando código...", tone = CodeTone.GENERATING)
        pollJob = viewModelScope.launch {
            val code = runCatching { brandingRepository.api.getCode(AppConfig.apiKey, deviceId, deviceModel).code }
                .getOrNull()?.takeIf { it.isNotBlank() }
                ?: return@launch run { codeUi = CodeUi(status = "No se pudo obtener el código", tone = CodeTone.ERROR) }
            codeUi = CodeUi(code, "Ingresa este código en tu cuenta para activar el equipo", CodeTone.NORMAL)
            if (awaitActivation(code)) codeUi = codeUi.copy(status = "¡Código activado!", tone = CodeTone.SUCCESS)
        }
    }

    /**
     * Consulta el código cada 5 s; al activarse comprueba la cuenta en su servidor, como el login por
     * contraseña, y solo si está activa guarda la sesión (tipo "code") y entra.
     */
    private suspend fun awaitActivation(code: String): Boolean {
        while (true) {
            val r = runCatching { brandingRepository.api.checkCode(AppConfig.apiKey, code) }.getOrNull()
            if (r?.status == "active") {
                if (!accountUsable(auth.accountStatus(r.url, r.username, r.password))) return false
                enter(r.username, r.password, r.url, code, "code")
                return true
            }
            delay(5_000)
        }
    }

    fun onDemoClicked() {
        if (demoButtonBusy) return
        demoButtonBusy = true
        viewModelScope.launch {
            val r = runCatching { brandingRepository.api.demoCheck(AppConfig.apiKey, deviceId) }.getOrNull()
            demoButtonBusy = false
            when (r?.status) {
                "ok" -> {
                    val minutes = r.duration.takeIf { it > 0 } ?: cfg.demoDuration
                    session.setDemoTimer(minutes * 60)
                    enter(r.username, r.password, r.url, r.code, "login-demo", navigate = false)
                    pendingDialogClick = { viewModelScope.launch { _nav.send(LoginNav.Home) } }
                    message("DEMO ACTIVADA", "Disfruta $minutes minutos de prueba gratis.")
                }
                "used" -> {
                    dialog = LoginDialog.DemoUsed(r.code, r.message.ifBlank { "Ya usaste la demo en este equipo. Activa este código para continuar." })
                    pollJob?.cancel()
                    pollJob = launch { awaitActivation(r.code) }
                }
                else -> message("Demo no disponible", r?.message?.takeIf { it.isNotBlank() } ?: "No se pudo conectar con el panel. Intenta de nuevo.")
            }
        }
    }

    /** Guarda la sesión, descarta las cachés de otra cuenta y va al Home. */
    private suspend fun enter(u: String, p: String, server: String, code: String, type: String, navigate: Boolean = true) {
        session.saveSession(u, p, server, code, type)
        homeRepository.invalidate(); contentRepository.invalidate()
        session.setPendingTutorial(true)
        dialog = null
        if (navigate) _nav.send(LoginNav.Home)
    }
}

/** Estado de la cuenta Xtream en español. */
fun statusText(status: String): String = when (status.lowercase()) {
    "expired" -> "vencida"
    "banned" -> "suspendida"
    "disabled" -> "deshabilitada"
    else -> status.lowercase()
}
