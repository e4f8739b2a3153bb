package com.dalnetec.isptv.data.panel

import com.dalnetec.isptv.data.xtream.XtreamAccount
import com.dalnetec.isptv.data.xtream.XtreamClient
import com.dalnetec.isptv.data.xtream.XtreamUserInfo
import com.dalnetec.isptv.data.xtream.asLong
import com.dalnetec.isptv.data.xtream.asText

/** Comprobación de cuentas Xtream en los servidores del panel. */
class AuthRepository(private val brandingRepository: BrandingRepository) {

    /**
     * Estado de la cuenta ("Active", "Expired", ...) si el servidor la acepta (auth = 1), [REFUSED] si
     * responde y la rechaza; null si no responde.
     */
    suspend fun accountStatus(server: String, user: String, pass: String): String? =
        account(server, user, pass)?.let { accepted(it)?.status ?: REFUSED }

    /** Vencimiento de la cuenta (exp_date, segundos epoch; 0 = sin vencimiento); null si no se pudo comprobar. */
    suspend fun accountExpiry(server: String, user: String, pass: String): Long? =
        account(server, user, pass)?.let(::accepted)?.let { it.expDate.asLong() }

    /** Respuesta del servidor a la comprobación; null si no responde. */
    private suspend fun account(server: String, user: String, pass: String): XtreamAccount? =
        runCatching { XtreamClient.api(server).account(user, pass) }.getOrNull()

    /** Datos de la cuenta si el servidor la acepta (auth = 1). */
    private fun accepted(account: XtreamAccount): XtreamUserInfo? = account.userInfo?.takeIf { asText(it.auth) == "1" }

    /** Primer servidor del panel donde la cuenta existe: su URL y el estado de la cuenta. */
    suspend fun findAccount(user: String, pass: String): Pair<String, String>? {
        val servers = brandingRepository.branding.value?.servidores.orEmpty()
        for (s in servers) {
            val status = accountStatus(s.url, user, pass)?.takeIf { it != REFUSED } ?: continue
            return s.url to status
        }
        return null
    }

    companion object {
        /** El servidor respondió y no acepta el usuario y la contraseña (auth = 0). */
        const val REFUSED = "Refused"
    }
}
