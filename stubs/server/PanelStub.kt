// Stand-in for the ISP's branding panel (the app's PanelApi: branding, activation codes, device registration
// and status, demos, logout, sports configs, app config) and for the ISP's web portal (the /admin calls that
// activate a code, deactivate a device, reset the state and edit the branding). Codes, devices, demos and
// demo accounts are kept in memory; branding and sports come from the data set.
package stubs

import kotlinx.serialization.json.*
import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.random.Random

internal object PanelStub {
    const val KEY = "isptv-panel-key"
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val ok = jobj("status" to "ok")

    fun handle(c: Call) {
        val (p, st, mac) = Triple(c.path, StubServers.state, c["mac"])
        when {
            p.startsWith("/img/") -> return c.send(200, Media.png(p), "image/png")
            p.startsWith("/video/") -> return c.send(200, Media.mp4, "video/mp4")
            p.startsWith("/admin/") -> return c.json(synchronized(st) { admin(c, st, p.removePrefix("/admin/")) })
            p == "/sports_scraper/sports_scraper.php" -> return c.json(espnConfig(st))
            p == "/api.php" && c["action"] == "sports" -> return c.json(st.data["sports"] ?: jobj("leagues" to JsonArray(emptyList())))
            c["api_key"] != KEY -> fail(403, "invalid api_key")
            mac.isBlank() && p in setOf("/get_code.php", "/register_device.php", "/demo_check.php") -> fail(400, "mac required")
        }
        c.json(synchronized(st) {
            when (p) {
                "/api.php" -> when (c["action"]) {
                    "" -> JsonObject(st.branding)
                    "logout" -> logout(st, c["code"])
                    else -> fail(400, "unknown action")
                }
                "/android_api.php" -> jobj()
                "/get_code.php" -> jobj("code" to newCode(st, mac))
                "/checking.php" -> checking(st, st.codes[c["code"].uppercase()])
                "/register_device.php" -> register(st, st.account(c["username"], c["password"]), mac)
                "/device_status.php" -> jobj("status" to (st.codes[c["code"].uppercase()]?.state ?: "invalid")
                    .let { if (it == "ended") "deactivated" else it })
                "/demo_check.php" -> if (c["action"] == "activate") demo(st, mac) else fail(400, "action=activate required")
                else -> fail(404, "not found")
            }
        })
    }

    private fun xtreamUrl(st: StubState) =
        (st.branding["servidores"] as? JsonArray)?.firstOrNull()?.jsonObject?.str("url") ?: StubServers.base(StubServers.XTREAM_PORT)

    /** A fresh code for [mac]; the device's previous code is dropped if it was still pending. */
    private fun newCode(st: StubState, mac: String, state: String = "pending", account: Account? = null): String {
        st.deviceCodes[mac]?.let { old -> if (st.codes[old]?.state == "pending") st.codes.remove(old) }
        var code: String
        do code = (1..6).map { ALPHABET.random() }.joinToString("") while (code in st.codes)
        st.codes[code] = Device(code, mac, state, account)
        st.deviceCodes[mac] = code
        return code
    }

    private fun checking(st: StubState, d: Device?): JsonObject {
        val acc = d?.account
        return when {
            d == null -> jobj("status" to "invalid")
            d.state == "pending" -> jobj("status" to "pending")
            d.state == "active" && acc != null ->
                jobj("status" to "active", "username" to acc.username, "password" to acc.password, "url" to xtreamUrl(st))
            else -> jobj("status" to "deactivated")
        }
    }

    /** Registers [mac] for an existing Xtream account; it keeps its active code for the same account. */
    private fun register(st: StubState, acc: Account?, mac: String): JsonObject {
        if (acc == null) return jobj("status" to "error", "message" to "Usuario o contraseña incorrectos")
        val cur = st.deviceCodes[mac]?.let { st.codes[it] }
        val code = if (cur?.state == "active" && cur.account === acc) cur.code else newCode(st, mac, "active", acc)
        return jobj("status" to "ok", "code" to code)
    }

    /** The code's session ends: device_status and checking answer "deactivated" from now on. */
    private fun logout(st: StubState, code: String): JsonObject {
        st.codes[code.uppercase()]?.let { d ->
            d.state = "ended"
            if (st.deviceCodes[d.mac] == d.code) st.deviceCodes.remove(d.mac)
        }
        return ok
    }

    /** First demo of a device: a trial account on the Xtream server for demoDuration minutes; later: a code to activate. */
    private fun demo(st: StubState, mac: String): JsonObject {
        if (st.branding["demoEnabled"]?.jsonPrimitive?.booleanOrNull == false)
            return jobj("status" to "disabled", "message" to "La demo no está disponible.")
        if (mac in st.demoMacs) {
            val code = newCode(st, mac)
            return jobj("status" to "used", "code" to code,
                "message" to "La demo gratuita ya se usó en este equipo. Activa el código $code con tu proveedor para seguir viendo.")
        }
        val minutes = st.branding["demoDuration"]?.jsonPrimitive?.intOrNull ?: 30
        var user: String
        do user = "demo" + Random.nextInt(10000, 99999) while (st.accounts.any { it.username == user })
        val acc = Account(user, (1..8).map { ALPHABET.lowercase().random() }.joinToString(""), epoch() + minutes * 60L, "", true)
        st.accounts += acc
        st.demoMacs += mac
        return jobj("status" to "ok", "username" to user, "password" to acc.password, "url" to xtreamUrl(st),
            "duration" to minutes, "code" to newCode(st, mac, "active", acc))
    }

    /** ESPN-style config: today's matches, found in the channels' schedules by each league's title prefix. */
    private fun espnConfig(st: StubState): JsonObject {
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        val leagues = st.items("espn").mapNotNull { league ->
            val prefix = league.str("prefix")
            val events = st.items("channels").flatMap { ch ->
                XtreamStub.programmes(ch, LocalDate.now()).filter { it.title.startsWith(prefix) }.map { it to ch.str("name") }
            }.sortedBy { it.first.start }.map { (prog, channel) ->
                jobj("title" to prog.title.removePrefix(prefix), "time" to prog.start.format(hhmm), "channel" to channel)
            }
            val slug = Normalizer.normalize(league.str("name").lowercase(), Normalizer.Form.NFD)
                .replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]+"), "-")
            if (events.isEmpty()) null else jobj("name" to league.str("name"),
                "logo" to "${StubServers.base(StubServers.PANEL_PORT)}/img/sports/$slug.png", "events" to JsonArray(events))
        }
        return jobj("leagues" to JsonArray(leagues))
    }

    /** The ISP's web portal: activate a code for an account, deactivate a code, reset, edit the branding. */
    private fun admin(c: Call, st: StubState, op: String): JsonObject {
        val code = c["code"].uppercase()
        return when (op) {
            "activate" -> {
                val d = st.codes[code] ?: fail(404, "unknown code")
                val acc = st.account(c["username"], c["password"]) ?: fail(404, "unknown account")
                d.state = "active"; d.account = acc
                jobj("status" to "ok", "code" to code, "username" to acc.username)
            }
            "deactivate" -> (st.codes[code] ?: fail(404, "unknown code")).let { it.state = "deactivated"; jobj("status" to "ok", "code" to code) }
            "reset" -> { StubServers.reset(); ok }
            "branding" -> {
                val body = runCatching { Json.parseToJsonElement(c.body()) as? JsonObject }.getOrNull()
                if (c.method != "POST" || body == null) fail(400, "POST a JSON object")
                st.branding.putAll(body); JsonObject(st.branding)
            }
            else -> fail(404, "not found")
        }
    }
}
