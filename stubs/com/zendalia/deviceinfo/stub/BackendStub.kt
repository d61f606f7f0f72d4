/*
 * Stand-in for the shop's backend, for tests and local runs; not part of the app. It serves the HTTP API,
 * the realtime websocket and the object-storage upload target on 127.0.0.1 with okhttp's MockWebServer,
 * its own dispatcher and in-memory state. This file holds the server, the routing, the state tables and the
 * client-request ledger (idempotent writes and the request lookup); the other files here add one area each.
 * Run in-process: BackendStub().start(), then point the app at baseUrl. Run alone: main() below.
 */
package com.zendalia.deviceinfo.stub

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

/** A stored record: field name to value (String, Number, Boolean, List, Map, JsonElement or null). */
typealias Rec = MutableMap<String, Any?>

fun rec(vararg pairs: Pair<String, Any?>): Rec = linkedMapOf(*pairs)

/** An answer other than success: becomes the error envelope the client decodes. */
class StubError(
    val status: Int,
    val code: String,
    message: String,
    val details: Map<String, Any?>? = null,
) : RuntimeException(message)

/** A signed-in device: an account token, or a support token (supportPhone set) opened from a verification proof. */
class Session(
    val token: String,
    val userId: String,
    var storeId: String?,
    val expiresAt: Instant,
    val supportPhone: String? = null,
)

/** The recorded outcome of one write, by its clientRequestId. */
class ClientRequest(
    val requestId: String,
    val userId: String?,
    val operation: String,
    val status: Int,
    val envelope: JsonObject,
)

class BackendStub {
    private val server = MockWebServer()
    private val routes = mutableListOf<Route>()
    private val random = SecureRandom()
    private var counter = 0L
    private val tables = LinkedHashMap<String, LinkedHashMap<String, Rec>>()
    internal val clientRequests = LinkedHashMap<String, ClientRequest>()
    internal val sessions = LinkedHashMap<String, Session>()
    internal val realtime = StubRealtime(this)

    /** The object store that takes uploads and serves files (HTTPS, see [ObjectStorage.trustStoreFile]). */
    val storage = ObjectStorage(this)
    val zone: ZoneId = ZoneId.of("Asia/Shanghai")
    val json = Json { ignoreUnknownKeys = true }

    /** Prints each issued verification code; a test may read them with [verificationCode] instead. */
    var log: (String) -> Unit = { println("[stub] $it") }

    /** When true, new store applications wait for [reviewStore]; otherwise they are approved at once. */
    var holdStoreApplications = false

    /** When true, the stand-in still does each HTTP request's work but cuts the connection before answering (a reply lost on the way). */
    @Volatile var dropAnswers = false

    /** When true, the connection is lost just as the next write arrives: it is done, and from its answer on [dropAnswers] holds. */
    @Volatile var dropAnswersFromNextWrite = false

    init {
        authRoutes()
        storeRoutes()
        customerRoutes()
        taskRoutes()
        deliveryRoutes()
        purchaseRoutes()
        paymentRoutes()
        staffRoutes()
        supportRoutes()
        fileRoutes()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): BackendStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        storage.start()
        return this
    }

    fun shutdown() {
        realtime.closeAll()
        server.shutdown()
        storage.shutdown()
    }

    /** Records of one kind, by id; each area file names its own tables. */
    fun table(name: String): LinkedHashMap<String, Rec> = synchronized(this) { tables.getOrPut(name) { LinkedHashMap() } }

    fun nextId(): String = (++counter).toString()
    fun newKey(): String = UUID.randomUUID().toString()
    fun secret(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun digits(count: Int): String = (1..count).map { random.nextInt(10) }.joinToString("")
    fun now(): String = Instant.now().toString()
    fun today(): String = LocalDate.now(zone).toString()

    /** [ledger] false: the body's clientRequestId names an earlier write the call asks about, not this call. */
    internal fun route(method: String, pattern: String, ledger: Boolean = true, handler: StubCall.() -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex(pattern.replace(Regex("\\{\\w+}"), "([^/]+)"))
        routes += Route(method, regex, names, ledger, handler)
    }

    internal fun get(pattern: String, handler: StubCall.() -> Any?) = route("GET", pattern, handler = handler)
    internal fun post(pattern: String, ledger: Boolean = true, handler: StubCall.() -> Any?) = route("POST", pattern, ledger, handler)
    internal fun put(pattern: String, handler: StubCall.() -> Any?) = route("PUT", pattern, handler = handler)
    internal fun delete(pattern: String, handler: StubCall.() -> Any?) = route("DELETE", pattern, handler = handler)

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        val method = request.method ?: "GET"
        return synchronized(this) {
            when {
                path == "/healthz" -> MockResponse().setBody("ok")
                path == SOCKET_PATH -> realtime.upgrade(request.headers)
                else -> api(method, path, url, request.headers, request.body.readUtf8())
            }
        }.apply { if (dropAnswers && path != SOCKET_PATH) socketPolicy = SocketPolicy.DISCONNECT_AFTER_REQUEST }
    }

    private fun api(method: String, path: String, url: HttpUrl, headers: Headers, text: String): MockResponse {
        val requestId = newKey()
        val call = StubCall(this, method, path, url, headers, text)
        // A literal segment wins over a parameter: /customers/quick-matches before /customers/{id}.
        val match = routes.mapNotNull { route ->
            route.regex.matchEntire(path)?.takeIf { route.method == method }?.let { route to it }
        }.minByOrNull { it.first.names.size }
            ?: return respond(requestId, 404, error(requestId, "NOT_FOUND", "接口不存在：$method $path"))
        val (route, result) = match
        route.names.forEachIndexed { index, name -> call.params[name] = decode(result.groupValues[index + 1]) }
        val operation = "$method $path"
        val clientRequestId = if (method == "GET" || !route.ledger) null else
            headers["X-Client-Request-ID"] ?: (call.bodyJson as? JsonObject)?.get("clientRequestId")?.let {
                (it as? JsonPrimitive)?.contentOrNull
            }?.takeIf { it.isNotBlank() }
        if (clientRequestId != null && dropAnswersFromNextWrite) { dropAnswersFromNextWrite = false; dropAnswers = true }
        clientRequestId?.let { clientRequests[it] }?.let { stored ->
            if (stored.operation != operation) {
                return respond(requestId, 409, error(requestId, "CLIENT_REQUEST_CONFLICT", "请求编号已用于其他操作"))
            }
            if (stored.status in 200..299) return respond(requestId, stored.status, stored.envelope)
        }
        val (status, envelope) = try {
            val result = if (method == "GET") route.handler(call) else transaction { route.handler(call) }
            if (result is MockResponse) return result
            200 to JsonObject(mapOf("data" to toJson(result)))
        } catch (e: StubError) {
            e.status to error(requestId, e.code, e.message ?: e.code, e.details)
        } catch (e: RuntimeException) {
            log("$operation failed: $e")
            500 to error(requestId, "INTERNAL_ERROR", "服务器内部错误")
        }
        if (clientRequestId != null && status < 500) {
            clientRequests[clientRequestId] = ClientRequest(clientRequestId, call.userIdOrNull(), operation, status, envelope)
        }
        return respond(requestId, status, envelope)
    }

    /** Runs a write so that it changes all or nothing: a failure puts every table back as it was. */
    internal fun <T> transaction(block: () -> T): T {
        val backup = tables.mapValues { (_, rows) -> LinkedHashMap(rows.mapValues { deepCopy(it.value) as Rec }) }
        realtime.hold()
        try {
            return block().also { realtime.release(send = true) }
        } catch (e: RuntimeException) {
            realtime.release(send = false)
            tables.clear()
            backup.forEach { (name, rows) -> tables[name] = LinkedHashMap(rows) }
            throw e
        }
    }

    private fun deepCopy(value: Any?): Any? = when (value) {
        is JsonElement -> value
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key as String to deepCopy(it.value) }
        is List<*> -> value.mapTo(mutableListOf()) { deepCopy(it) }
        else -> value
    }

    /** The request lookup: what became of the write sent with [clientRequestId]. */
    internal fun resolution(clientRequestId: String, userId: String): Rec {
        val stored = clientRequests[clientRequestId]?.takeIf { it.userId == null || it.userId == userId }
            ?: return rec("requestId" to clientRequestId, "state" to "NOT_APPLIED")
        return rec(
            "requestId" to clientRequestId,
            "state" to if (stored.status in 200..299) "SUCCEEDED" else "FAILED",
            "responseStatus" to stored.status,
            "responseBody" to stored.envelope,
            "operation" to stored.operation,
        )
    }

    /** Records an outcome reached outside the HTTP ledger (socket commands), so the lookup can answer it. */
    internal fun remember(clientRequestId: String, userId: String, operation: String, result: Result<Any?>) {
        val envelope = result.fold(
            { JsonObject(mapOf("data" to toJson(it))) },
            { e ->
                val failure = e as? StubError ?: StubError(500, "INTERNAL", e.message ?: "error")
                error(clientRequestId, failure.code, failure.message ?: failure.code, failure.details)
            },
        )
        val status = result.fold({ 200 }, { (it as? StubError)?.status ?: 500 })
        clientRequests[clientRequestId] = ClientRequest(clientRequestId, userId, operation, status, envelope)
    }

    internal fun error(requestId: String, code: String, message: String, details: Map<String, Any?>? = null) =
        JsonObject(
            mapOf(
                "error" to toJson(rec("code" to code, "message" to message, "details" to details)),
                "requestId" to JsonPrimitive(requestId),
            ),
        )

    private fun respond(requestId: String, status: Int, envelope: JsonObject) = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setHeader("X-Request-ID", requestId)
        .setBody(envelope.toString())

    companion object {
        const val SOCKET_PATH = "/api/v1/session/realtime/socket"

        private fun decode(segment: String) = java.net.URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8")
    }
}

internal class Route(
    val method: String,
    val regex: Regex,
    val names: List<String>,
    val ledger: Boolean,
    val handler: StubCall.() -> Any?,
)

/** One API request as a handler sees it: path parameters, query, JSON body and the caller's session. */
class StubCall(
    val stub: BackendStub,
    val method: String,
    val path: String,
    val url: HttpUrl,
    val headers: Headers,
    val bodyText: String,
) {
    val params = LinkedHashMap<String, String>()

    val bodyJson: JsonElement? by lazy {
        bodyText.takeIf { it.isNotBlank() }?.let { runCatching { stub.json.parseToJsonElement(it) }.getOrNull() }
    }
    val body: JsonObject get() = bodyJson as? JsonObject ?: JsonObject(emptyMap())

    fun param(name: String): String = params.getValue(name)
    fun query(name: String): String? = url.queryParameter(name)?.takeIf { it.isNotEmpty() }

    val bearer: String? get() = headers["Authorization"]?.removePrefix("Bearer ")?.trim()

    /** The caller's account session, or 401 as the backend answers a missing or stale token. */
    val session: Session
        get() {
            val found = bearer?.let { stub.sessions[it] }?.takeIf { it.supportPhone == null } ?: throw StubError(401, "UNAUTHORIZED", "请先登录")
            if (found.expiresAt.isBefore(Instant.now())) throw StubError(401, "SESSION_EXPIRED", "登录已过期，请重新登录")
            return found
        }

    fun userIdOrNull(): String? = bearer?.let { stub.sessions[it] }?.takeIf { it.supportPhone == null }?.userId

    fun str(name: String): String = optStr(name) ?: throw invalid(name)
    fun optStr(name: String): String? = (body[name] as? JsonPrimitive)?.contentOrNull
    fun long(name: String): Long = optLong(name) ?: throw invalid(name)
    fun optLong(name: String): Long? = optStr(name)?.toBigDecimalOrNull()?.toLong()
    fun bool(name: String): Boolean? = (body[name] as? JsonPrimitive)?.booleanOrNull
    fun money(name: String): BigDecimal = optMoney(name) ?: throw invalid(name)
    fun optMoney(name: String): BigDecimal? = optStr(name)?.toBigDecimalOrNull()
    fun obj(name: String): JsonObject? = body[name] as? JsonObject
    fun list(name: String): List<String> = (body[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    fun invalid(name: String) = StubError(422, "VALIDATION_ERROR", "参数 $name 无效")
}

/** Two decimals, as the client shows money. */
fun BigDecimal.yuan(): String = setScale(2, RoundingMode.HALF_UP).toPlainString()
fun sum(values: Iterable<BigDecimal>): BigDecimal = values.fold(BigDecimal.ZERO, BigDecimal::add)
fun Rec.dec(name: String): BigDecimal = this[name]?.toString()?.toBigDecimalOrNull() ?: BigDecimal.ZERO
fun Rec.num(name: String): Long = (this[name] as? Number)?.toLong() ?: this[name]?.toString()?.toLongOrNull() ?: 0L

/** Version check shared by every optimistic write. */
fun checkVersion(record: Rec, expected: Long?, code: String = "VERSION_CONFLICT") {
    if (expected != null && expected != record.num("version")) throw StubError(409, code, "数据已变化，请刷新后重试")
}

fun Rec.bump(): Rec = apply { this["version"] = num("version") + 1 }

fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is BigDecimal -> JsonPrimitive(value.yuan())
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(value.map(::toJson))
    else -> JsonPrimitive(value.toString())
}

fun JsonElement.asRec(): Rec = linkedMapOf<String, Any?>().apply { putAll(jsonObject) }

/** Runs the stand-in as a process on 127.0.0.1: prints its URL, then each verification code as it is issued. */
fun main(args: Array<String>) {
    val stub = BackendStub().start(args.firstOrNull()?.toInt() ?: 0)
    println("[stub] backend stand-in listening on ${stub.baseUrl}")
    println("[stub] object store on ${stub.storage.baseUrl}, certificate in ${stub.storage.trustStoreFile} (password ${stub.storage.trustStorePassword})")
    Runtime.getRuntime().addShutdownHook(Thread { stub.shutdown() })
    Thread.currentThread().join()
}
