/*
 * Stand-in for the app's backend: a small HTTP server (the JDK's HttpServer) on 127.0.0.1 with
 * in-memory state loaded from a seed file (stubs/seed.json, or the file named by the system
 * property skipper.seed). Every answer is computed from that state and the request. Each area of
 * the API registers its routes from its own file (see register()).
 */
package it.selvitro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StubBackend(seed: File = File(System.getProperty("skipper.seed") ?: "stubs/seed.json")) : Closeable {
    /** Collections of the seed (top-level arrays), by name; each row a JSON object. */
    val tables = HashMap<String, MutableList<JsonObject>>()
    /** Single objects of the seed (top-level objects), by name. */
    val singles = HashMap<String, JsonObject>()
    /** Issued access tokens and refresh tokens. */
    val accessTokens = HashMap<String, Token>()
    val refreshTokens = HashMap<String, String>()
    /** Every request served, newest last: tests read what reached the backend. */
    val log = mutableListOf<Call>()
    /** Access-token lifetime in milliseconds; a test may shorten it. */
    var accessTtlMillis = 15 * 60_000L
    /** The clock the backend reads; a test may move it. */
    var now: () -> Long = System::currentTimeMillis
    /**
     * Runs after a call's answer is made and before it goes out, off the state's lock: a test may
     * hold an answer back here while later calls are served, or fail the call by throwing.
     */
    var hold: (Call) -> Unit = {}

    private val routes = mutableListOf<Route>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        val root = Json.parseToJsonElement(seed.readText()).jsonObject
        for ((name, value) in root) when (value) {
            is JsonArray -> tables[name] = value.map { it.jsonObject }.toMutableList()
            is JsonObject -> singles[name] = value
            else -> Unit
        }
        register()
        server.createContext("/") { exchange -> serve(exchange) }
        server.executor = pool
        server.start()
    }

    /** Every area's routes. */
    private fun register() {
        authRoutes()
        requestsRoutes()
        messagesRoutes()
        calendarRoutes()
        externalRoutes()
        settingsRoutes()
        startRoutes()
        homeRoutes()
        fleetRoutes()
        planningRoutes()
    }

    override fun close() {
        server.stop(0)
        pool.shutdown()
    }

    class Token(val operatorId: String, val expiresAt: Long)
    class Route(val method: String, val path: Regex, val handler: (Call) -> Reply)
    /** [bytes] is what goes out: the body's UTF-8, unless a binary reply (an image) gives its own. */
    class Reply(val status: Int, val body: String, val contentType: String = "application/json", val bytes: ByteArray = body.toByteArray())
    /** Thrown by a handler to answer at once. */
    class Halt(val reply: Reply) : Exception()

    class Call(
        val method: String,
        val path: String,
        val params: List<String>,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: String,
    ) {
        fun json(): JsonObject = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.takeIf { headers["authorization"]!!.startsWith("Bearer ") }
    }

    /** Registers [handler] for [method] on [path], a regex over the path without its leading slash. */
    fun route(method: String, path: String, handler: (Call) -> Reply) {
        routes += Route(method, Regex(path), handler)
    }

    fun table(name: String): MutableList<JsonObject> = tables.getOrPut(name) { mutableListOf() }

    /** The operator that the call's bearer names; answers 401 when the token is missing or expired. */
    fun operatorOf(call: Call): String {
        val token = call.bearer?.let(accessTokens::get)
        if (token == null || token.expiresAt <= now()) throw Halt(error(401, "token_non_valido"))
        return token.operatorId
    }

    fun issueTokens(operatorId: String): Pair<String, String> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Token(operatorId, now() + accessTtlMillis)
        refreshTokens[refresh] = operatorId
        return access to refresh
    }

    fun newId(prefix: String) = prefix + "_" + UUID.randomUUID().toString().take(8)

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path.removePrefix("/")
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val method = exchange.requestMethod
            val matches = routes.mapNotNull { r -> r.path.matchEntire(path)?.let { r to it } }
            val hit = matches.firstOrNull { it.first.method == method }
            val call = Call(method, path, hit?.second?.groupValues?.drop(1).orEmpty(), query, headers, body)
            synchronized(log) { log += call }
            // Calls are served on a pool, one at a time over the state.
            synchronized(this) {
                when {
                    hit != null -> hit.first.handler(call)
                    matches.isNotEmpty() -> error(405, "metodo_non_consentito")
                    else -> error(404, "non_trovato")
                }
            }.also { hold(call) }
        } catch (h: Halt) {
            h.reply
        } catch (e: Exception) {
            error(400, "richiesta_non_valida: ${e.message}")
        }
        val bytes = reply.bytes
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }
}

fun ok(body: JsonElement, status: Int = 200) = StubBackend.Reply(status, body.toString())

fun error(status: Int, code: String, message: String? = null) =
    StubBackend.Reply(status, buildJsonObject { put("error", code); message?.let { put("message", it) } }.toString())

val JsonObject.id: String get() = this["id"]!!.jsonPrimitive.content

/** A copy of the row with [changes] applied. */
fun JsonObject.with(vararg changes: Pair<String, JsonElement>) = JsonObject(this + changes)

fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it.isString || it.content != "null" }?.content
fun JsonElement?.num(): Double? = (this as? JsonPrimitive)?.doubleOrNull
fun JsonElement?.int(): Int? = (this as? JsonPrimitive)?.intOrNull
