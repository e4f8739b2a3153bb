// Stand-in for the app's three back ends: starts the ISP's branding panel (PanelStub), the Xtream-style
// server (XtreamStub) and the TMDB-style artwork service (TmdbStub) on 127.0.0.1, fed by the data set
// stubs/data.json (system property stubs.data). Also the shared pieces: data set and in-memory state,
// HTTP helpers, and placeholder media (solid-colour PNGs, a few MPEG-TS packets, a tiny MP4 body).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.io.*
import java.net.*
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.*
import java.util.zip.*

object StubServers {
    const val PANEL_PORT = 18080; const val XTREAM_PORT = 18081; const val TMDB_PORT = 18082

    private var servers: List<HttpServer> = emptyList()
    private var pool: ExecutorService? = null
    private var started = false
    @Volatile private var current: StubState? = null

    internal val state: StubState get() = current ?: synchronized(this) { current ?: load().also { current = it } }

    internal fun base(port: Int) = "http://127.0.0.1:$port"

    /** Starts the three servers once; a port already bound (another copy in this JVM) counts as running. */
    @Synchronized
    fun start() {
        if (started) return
        state // loads the data set now, so a missing or broken file fails here
        val ex = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        servers = listOf<Pair<Int, (Call) -> Unit>>(
            PANEL_PORT to PanelStub::handle, XTREAM_PORT to XtreamStub::handle, TMDB_PORT to TmdbStub::handle,
        ).mapNotNull { (port, handler) ->
            try {
                HttpServer.create(InetSocketAddress("127.0.0.1", port), 16).apply {
                    createContext("/") { e -> serve(e, handler) }; executor = ex; start()
                }
            } catch (_: BindException) { null }
        }
        pool = ex; started = true
    }

    /** Stops the servers; the next start begins from the data set again. */
    @Synchronized
    fun stop() {
        servers.forEach { it.stop(0) }
        servers = emptyList(); pool?.shutdownNow(); pool = null; started = false; current = null
    }

    /** Drops every code, device, demo and demo account and reloads the data set. */
    @Synchronized
    internal fun reset() { current = load() }

    private fun load() =
        StubState(Json.parseToJsonElement(File(System.getProperty("stubs.data") ?: "stubs/data.json").readText()).jsonObject)

    private fun serve(e: HttpExchange, handler: (Call) -> Unit) {
        try { handler(Call(e)) } catch (f: Fail) { Call(e).json(f.body, f.code) } catch (t: Throwable) {
            runCatching { Call(e).json(jobj("status" to "error", "message" to t.toString()), 500) }
        } finally { e.close() }
    }
}

fun main() {
    StubServers.start()
    println("panel   ${StubServers.base(StubServers.PANEL_PORT)}/")
    println("xtream  ${StubServers.base(StubServers.XTREAM_PORT)}")
    println("tmdb    ${StubServers.base(StubServers.TMDB_PORT)}/3/")
    Thread.currentThread().join()
}

/** An Xtream account; a stored status Banned/Disabled wins, else Expired is computed from [exp]. */
internal class Account(val username: String, val password: String, val exp: Long, val stored: String, val trial: Boolean) {
    fun status(now: Long = epoch()) = if (stored == "Banned" || stored == "Disabled") stored else if (now >= exp) "Expired" else "Active"
}

/** An activation code held by a device: pending, active (bound to an account), deactivated or ended. */
internal class Device(val code: String, val mac: String, var state: String, var account: Account?)

/** The data set plus what the servers keep in memory (branding edits, accounts, codes, devices, demos). */
internal class StubState(val data: JsonObject) {
    val branding: MutableMap<String, JsonElement> = data.obj("branding").toMutableMap()
    val accounts = CopyOnWriteArrayList(data.arr("accounts").map {
        val o = it.jsonObject
        // "exp" is the last day of the account: it expires when the next day starts.
        val exp = LocalDate.parse(o.str("exp")).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        Account(o.str("username"), o.str("password"), exp, o.str("status"), false)
    })
    val codes = HashMap<String, Device>()
    val deviceCodes = HashMap<String, String>()
    val demoMacs = HashSet<String>()

    fun account(user: String, pass: String) = accounts.firstOrNull { it.username == user && it.password == pass }
    fun items(key: String) = data.arr(key).map { it.jsonObject }
}

internal fun epoch() = System.currentTimeMillis() / 1000

/** Ends a request with an HTTP error status and a JSON body. */
internal class Fail(val code: Int, val body: JsonObject) : Exception(null, null, false, false)
internal fun fail(code: Int, message: String): Nothing = throw Fail(code, jobj("status" to "error", "message" to message))

internal fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
internal fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull ?: 0.0
internal fun JsonObject.arr(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())
internal fun JsonObject.obj(k: String) = this[k] as? JsonObject ?: JsonObject(emptyMap())

/** A JSON object from pairs; numbers, booleans and JSON values keep their type, the rest become text. */
internal fun jobj(vararg kv: Pair<String, Any?>) = JsonObject(kv.associate { (k, v) ->
    k to (v as? JsonElement ?: if (v is Number) JsonPrimitive(v) else if (v is Boolean) JsonPrimitive(v) else JsonPrimitive(v?.toString() ?: ""))
})

/** One request: path, decoded query, and the ways to answer it. */
internal class Call(private val ex: HttpExchange) {
    val path: String = ex.requestURI.path
    val method: String = ex.requestMethod
    private val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }

    operator fun get(key: String) = query[key].orEmpty()
    fun body() = ex.requestBody.readBytes().decodeToString()

    fun send(code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong()); ex.responseBody.write(body)
    }

    fun json(value: JsonElement, code: Int = 200) = send(code, value.toString().toByteArray(), "application/json; charset=utf-8")

    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}

/** Placeholder media: solid-colour PNGs (colour from the path), MPEG-TS packets, a tiny MP4. */
internal object Media {
    private val pngs = ConcurrentHashMap<String, ByteArray>()

    /** Backdrop-, poster- or logo-shaped by the name; the colour comes from [key]. */
    fun png(key: String): ByteArray = pngs.getOrPut(key) {
        val name = key.substringAfterLast('/')
        val (w, h) = when {
            name.startsWith("b") || "fondo" in name || "offline" in name -> 192 to 108
            name.startsWith("p") || "/vod/" in key || "/series/" in key -> 80 to 120
            name.startsWith("l") -> 150 to 50
            else -> 96 to 96
        }
        val hash = key.hashCode()
        encodePng(w, h, 0x303030 + (hash and 0x7f7f7f) + 0x202020 * ((hash ushr 24) and 1))
    }

    private fun encodePng(w: Int, h: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + 3 * w)
        for (x in 0 until w) { row[1 + 3 * x] = (rgb shr 16).toByte(); row[2 + 3 * x] = (rgb shr 8).toByte(); row[3 + 3 * x] = rgb.toByte() }
        val packed = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> repeat(h) { z.write(row) } } }.toByteArray()
        val out = ByteArrayOutputStream().apply { write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        fun chunk(type: String, data: ByteArray) {
            val td = type.toByteArray() + data
            out.write(be(data.size)); out.write(td); out.write(be(CRC32().apply { update(td) }.value.toInt()))
        }
        chunk("IHDR", be(w) + be(h) + bytes(8, 2, 0, 0, 0)); chunk("IDAT", packed); chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** PAT, PMT (one H.264 stream on PID 0x100) and null packets: a valid, empty MPEG-TS. */
    val ts: ByteArray = ByteArrayOutputStream().apply {
        write(packet(0x0000, psi(0x00, bytes(0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00))))
        write(packet(0x1000, psi(0x02, bytes(0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0, 0x1B, 0xE1, 0x00, 0xF0, 0))))
        repeat(8) { write(packet(0x1FFF, ByteArray(0))) }
    }.toByteArray()

    /** An ftyp box and some free space: a video body that holds no frames. */
    val mp4: ByteArray = box("ftyp", "isom".toByteArray() + be(0x200) + "isomiso2avc1mp41".toByteArray()) + box("free", ByteArray(512))

    fun videoType(ext: String) = if (ext == "mkv") "video/x-matroska" else "video/mp4"

    private fun box(type: String, data: ByteArray) = be(8 + data.size) + type.toByteArray() + data

    private fun psi(table: Int, body: ByteArray): ByteArray {
        val len = body.size + 4
        val section = bytes(table, 0xB0 or (len shr 8), len and 0xFF) + body
        var crc = -1 // CRC-32/MPEG-2
        for (b in section) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return bytes(0) + section + be(crc)
    }

    private fun packet(pid: Int, payload: ByteArray) = ByteArray(188) { -1 }.also {
        it[0] = 0x47; it[1] = ((if (payload.isEmpty()) 0 else 0x40) or (pid shr 8)).toByte(); it[2] = pid.toByte(); it[3] = 0x10
        payload.copyInto(it, 4)
    }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun be(v: Int) = bytes(v ushr 24, v ushr 16, v ushr 8, v)
}
