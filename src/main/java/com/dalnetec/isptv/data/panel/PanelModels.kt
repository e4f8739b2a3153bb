package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

// Respuestas de los endpoints de PanelApi.

@Serializable
data class Servidor(val nombre: String = "", val url: String = "")

/** Colores de la tarjeta de login; null = valor por defecto de LoginColors. */
@Serializable
data class LoginCustom(
    val bgColor: String? = null,
    val bgOpacity: Int? = null,
    val borderStyle: String? = null,
    val textColor: String? = null,
    val labelFocusColor: String? = null,
    val inputBgColor: String? = null,
    val inputTextColor: String? = null,
    val inputFocusColor: String? = null,
    val inputFocusText: String? = null,
    val btnColor: String? = null,
    val btnTextColor: String? = null,
    val codeLabelColor: String? = null,
    val codeColor: String? = null,
    val codeStatusColor: String? = null,
    val codeGenColor: String? = null,
    val regenBtnColor: String? = null,
    val regenTextColor: String? = null,
    val demoBtnColor: String? = null,
    val demoBtnTextColor: String? = null,
)

@Serializable
data class CodeResponse(val code: String = "")

/** status: "pending" hasta que el código se activa en el panel, luego "active" con la cuenta. */
@Serializable
data class CheckCodeResponse(
    val status: String = "",
    val username: String = "",
    val password: String = "",
    val url: String = "",
)

/** "active", "deactivated" u "ok". */
@Serializable
data class StatusResponse(val status: String = "")

/** code: el código de activación del equipo, guardado en la sesión. */
@Serializable
data class RegisterResponse(val status: String = "", val code: String = "")

/** status "ok": demo concedida (cuenta y duración en minutos); "used": código para activar. */
@Serializable
data class DemoResponse(
    val status: String = "",
    val username: String = "",
    val password: String = "",
    val url: String = "",
    val duration: Int = 0,
    val code: String = "",
    val message: String = "",
)

@Serializable
data class SportsConfig(val leagues: List<SportsLeague> = emptyList())

@Serializable
data class SportsLeague(
    val name: String = "",
    val logo: String = "",
    val events: List<SportsEvent> = emptyList(),
)

/** channel: nombre del canal en vivo que transmite el evento. */
@Serializable
data class SportsEvent(
    val title: String = "",
    val time: String = "",
    val channel: String = "",
)

@Serializable
class AndroidConfig
