/*
 * Keeps one token-authenticated WebSocket per account, and on top of it one business subscription,
 * a request/reply command channel and an event stream. ensureAccount opens the socket. The
 * generation-tagged listener then marks the account connected, starts the heartbeat scheduler and
 * subscribes, while connect and close only change which business key is subscribed. Outgoing
 * commands are matched to replies through pendingCommands by requestId, and every teardown path
 * fails whatever is still waiting. connectionGeneration lets callbacks from an older socket be
 * ignored, and finishSocket sets a backoff window that ensureAccount honours before it reconnects.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineRequestRecovery
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl

class StoreRealtimeSocketClient(
    private val tokenStore: AccessTokenStore,
    baseUrl: String = ApiBaseUrl.value,
    private val client: OkHttpClient = createStoreRealtimeSocketHttpClient(false),
    private val reportHandshakeFailure: (statusCode: Int, errorCode: String, requestId: String?) -> Unit = { _, _, _ -> }
) {
    private val serviceBaseUrl = baseUrl
    private val currentSocket = AtomicReference<WebSocket?>()
    // Bumped by every connection attempt, closeAccount and finishSocket; a socket or its callbacks
    // act only while the generation they captured still equals this value.
    private val connectionGeneration = AtomicLong(0)
    // Keyed by requestId. An entry is completed by onMessage, removed in sendCommand's finally
    // block, or failed in bulk by failPending.
    private val pendingCommands = ConcurrentHashMap<String, CompletableDeferred<JsonElement>>()
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val mutableConnected = MutableStateFlow(false)
    // The extra buffer lets tryEmit from the socket thread succeed without suspending; once 64
    // events sit unread by a slow collector, tryEmit returns false and the event is dropped from
    // this flow.
    private val mutableEvents =
        MutableSharedFlow<StoreSocketEvent>(extraBufferCapacity = 64)

    private val mutablePublicAssistanceChanges =
        MutableSharedFlow<String>(extraBufferCapacity = 16)
    val publicAssistanceChanges: SharedFlow<String> =
        mutablePublicAssistanceChanges.asSharedFlow()
    val connected: StateFlow<Boolean> = mutableConnected
    val events: SharedFlow<StoreSocketEvent> = mutableEvents.asSharedFlow()
    @Volatile
    var accountConnected = false
        private set
    @Volatile
    private var connecting = false
    // Token the current or pending socket was opened with; hasCurrentIdentity compares it with the
    // stored token.
    private var boundToken: String? = null
    private var businessClosed: ((Throwable?) -> Unit)? = null
    private var businessListener: ((StoreSocketEvent) -> Unit)? = null
    private var accessListener: (() -> Unit)? = null
    private var currentBusinessKey: String? = null
    private var cursor: Long? = null
    private var accessVersion: String? = null
    // retryAttempt picks the backoff step, and retryAt is a monotonic millisecond deadline;
    // finishSocket sets both and onOpen resets both to zero.
    private var retryAttempt = 0
    private var retryAt = 0L
    @Volatile
    private var lastReply = 0L
    private var scheduler: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Serialises subscribe and unsubscribe sends so that overlapping connect and close calls
    // cannot interleave them.
    private val subscriptions = Mutex()
    var onlineRecovery: OnlineRequestRecovery? = null
    /** 心跳到点时调用的设备遥测回调。 */
    var telemetryTick: (suspend () -> Unit)? = null

    // False after the stored token changes, even while the old socket is still open, so
    // sendCommand refuses to use a socket bound to a previous identity.
    fun hasCurrentIdentity(): Boolean =
        accountConnected && boundToken == tokenStore.load()

    fun connectAccess(onChanged: () -> Unit) {
        accessListener = onChanged
        ensureAccount()
    }

    // The account socket outlives the access listener while a business key is set; it closes only
    // when no business process remains.
    fun disconnectAccess() {
        accessListener = null
        if (currentBusinessKey == null) closeAccount("background")
    }

    fun isConnectedForBusiness(businessKey: String): Boolean =
        connected.value && currentBusinessKey == businessKey

    // Switching to a different key clears connected until the new subscribe succeeds. With the
    // socket already open it subscribes directly; otherwise onOpen subscribes once ensureAccount's
    // socket opens.
    fun connect(processKey: String, lastEventId: Long?, onEvent: (StoreSocketEvent) -> Unit, onClosed: (Throwable?) -> Unit) {
        if (currentBusinessKey != processKey) mutableConnected.value = false
        currentBusinessKey = processKey
        cursor = lastEventId; businessListener = onEvent; businessClosed = onClosed
        if (accountConnected) scope.launch { subscribe() } else ensureAccount()
    }

    // Synchronized so that two callers cannot both pass the connecting check and open two sockets.
    @Synchronized
    internal fun ensureAccount() {
        val token = tokenStore.load() ?: return
        // A new token tears down the old socket and forgets accessVersion, so the next
        // access.changed or session.ready always notifies the access listener.
        if (boundToken != null && boundToken != token) {
            accessVersion = null
            closeAccount("identity changed")
        }
        // nanoTime divided by 1_000_000 gives monotonic milliseconds. If finishSocket set retryAt
        // 5_000 ms ahead, every call in that window returns without connecting.
        if (accountConnected || connecting || System.nanoTime() / 1_000_000 < retryAt) return
        boundToken = token
        connecting = true
        val request = try {
            Request.Builder()
            .url(createSessionRealtimeSocketUrl(serviceBaseUrl))
            .header("Authorization", "Bearer $token")
            .header("X-Employee-Access-Protocol", "1")
            .build()
        } catch (error: Exception) {
            connecting = false
            reportSetupFailure(error) { businessClosed?.invoke(it) }
            return
        }
        // Captured before the socket exists; a closeAccount running meanwhile moves the counter
        // past it.
        val generation = connectionGeneration.incrementAndGet()
        val listener = createListener(generation, { event ->
            // 公共协助变更走专用流，不交给业务监听。
            if (event.type == "public.assistance.changed") {
                val shopId = (event.payload as? JsonObject)?.get("storeId")?.jsonPrimitive?.content
                if (shopId != null) mutablePublicAssistanceChanges.tryEmit(shopId)
            } else if (event.type == "access.changed" || event.type == "session.ready") {
                applyAccessVersion(event.payload)
                if (event.type == "session.ready") mutablePublicAssistanceChanges.tryEmit("")
            } else {
                businessListener?.invoke(event)
            }
        }, { businessClosed?.invoke(it) })
        val socket = try {
            client.newWebSocket(request, listener)
        } catch (error: Exception) {
            connecting = false
            reportSetupFailure(error) { businessClosed?.invoke(it) }
            return
        }
        // Expecting and setting the same value makes this a pure equality check: the socket is
        // published only if nothing closed the account after this attempt began.
        if (connectionGeneration.compareAndSet(generation, generation)) {
            currentSocket.set(socket)
        } else {
            socket.cancel()
        }
    }

    // Notifies the access listener only when the version actually changes; a payload without
    // accessVersion leaves the state alone.
    private fun applyAccessVersion(payload: JsonElement?) {
        val next = (payload as? JsonObject)?.get("accessVersion")?.jsonPrimitive?.content ?: return
        if (accessVersion != next) { accessVersion = next; accessListener?.invoke() }
    }

    internal suspend fun subscribe() {
        subscriptions.withLock { updateSubscription() }
    }

    private suspend fun updateSubscription() {
        // With no business key this sends an unsubscribe, but only on a current identity, and any
        // failure is ignored.
        val businessKey = currentBusinessKey ?: run {
            if (hasCurrentIdentity()) runCatching { sendCommand("session.unsubscribe", JsonObject(emptyMap()), UUID.randomUUID().toString(), false) }
            return
        }
        try {
            val payload = buildJsonObject {
                put("businessProcessKey", businessKey)
                // A missing cursor is sent as 0.
                put("lastEventId", cursor ?: 0L)
            }
            sendCommand("session.subscribe", payload, UUID.randomUUID().toString(), false)
            // Rechecked after the await because connect, close or a teardown may have run while
            // the reply was pending.
            if (currentBusinessKey == businessKey && accountConnected) mutableConnected.value = true
        } catch (error: Exception) {
            businessClosed?.invoke(error)
        }
    }

    private fun startScheduler() {
        scheduler?.cancel()
        lastReply = System.nanoTime() / 1_000_000
        scheduler = scope.launch {
            // The next beat advances by a fixed 20 s from the schedule rather than from the
            // wake-up time, so slow ticks do not drift; a late tick gets a delay of 0.
            var nextHeartbeat = System.nanoTime() / 1_000_000 + 20_000
            while (isActive && accountConnected) {
                delay((nextHeartbeat - System.nanoTime() / 1_000_000).coerceAtLeast(0))
                nextHeartbeat += 20_000
                // 心跳到点顺带采设备遥测。
                telemetryTick?.invoke()
                val silentMs = System.nanoTime() / 1_000_000 - lastReply
                // After 60 s with no matched reply the account is torn down and the business side
                // is told.
                if (silentMs >= 60_000) {
                    closeAccount("acknowledgement timeout")
                    businessClosed?.invoke(ApiNetworkException(IllegalStateException("acknowledgement timeout")))
                    return@launch
                }
                // After 19 s of silence, and only with no command in flight, a keepalive is sent
                // whose reply refreshes lastReply. Example: last reply at 0 s gives a keepalive at
                // the 20 s tick, and with no reply by the 60 s tick the account closes.
                if (silentMs >= 19_000 && pendingCommands.isEmpty()) {
                    runCatching {
                        sendCommand("session.keepalive", JsonObject(emptyMap()), UUID.randomUUID().toString(), false)
                    }
                }
            }
        }
    }

    suspend fun command(type: String, payload: JsonElement): JsonElement {
        // Only task.start and task.update go through the recovery path; every other type is sent
        // once with a fresh id.
        if (type !in setOf("task.start", "task.update")) {
            return sendCommand(type, payload, UUID.randomUUID().toString(), false)
        }
        val recovery = onlineRecovery ?: throw ApiException("CLIENT_RECOVERY_REQUIRED", "请求恢复尚未就绪，请重新进入应用", 409, null)
        if (!connected.value) throw ApiException("REALTIME_CONNECTION_REQUIRED", "营业连接尚未就绪", 409, null)
        val businessKey = currentBusinessKey ?: throw ApiException("REALTIME_CONNECTION_REQUIRED", "实时连接尚未建立", 409, null)
        val operation = "SOCKET $type $businessKey"
        // The recovery block sends over the socket with online set to true and wraps the reply as
        // a buffered {data} or {error} body. Only ApiException becomes a buffered failure; network
        // exceptions propagate to recovery.
        val response = recovery.execute(operation, payload) { requestId, offlineCommand ->
            try {
                BufferedApiResponse(true, 200, requestId, null, buildJsonObject { put("data", sendCommand(type, offlineCommand, requestId, true)) }.toString())
            } catch (error: ApiException) {
                BufferedApiResponse(false, error.statusCode, requestId, null, buildJsonObject {
                    put("error", buildJsonObject { put("code", error.code); put("message", error.message) })
                }.toString())
            }
        }
        // Whatever recovery returns, whether fresh or replayed, is decoded from the same envelope
        // shape.
        val envelope = json.parseToJsonElement(response.body).jsonObject
        if (!response.isSuccessful) {
            val error = envelope["error"]?.jsonObject
            throw ApiException(error?.string("code") ?: "REALTIME_COMMAND_FAILED", error?.string("message") ?: "任务提交未完成", response.code, response.requestId)
        }
        // Throws IllegalArgumentException when a successful envelope carries no data.
        return requireNotNull(envelope["data"])
    }

    private suspend fun sendCommand(type: String, payload: JsonElement, requestId: String, online: Boolean): JsonElement {
        // Requires both an open socket and the token it was opened with.
        val socket = currentSocket.get()?.takeIf { hasCurrentIdentity() } ?: throw ApiException("REALTIME_CONNECTION_REQUIRED", "实时连接尚未建立", 409, null)
        val deferred = CompletableDeferred<JsonElement>()
        // Registered before sending so that a fast reply on the socket thread finds its entry.
        pendingCommands[requestId] = deferred
        val envelope = buildJsonObject { put("type", type); put("requestId", requestId); put("payload", payload); put("online", online) }
        // OkHttp's send returns false when the socket is closing or closed or its outgoing queue
        // is full, so nothing was transmitted.
        if (!socket.send(envelope.toString())) {
            pendingCommands.remove(requestId)
            throw ApiNetworkException(IllegalStateException("WebSocket send queue rejected"))
        }
        // Waits at most COMMAND_TIMEOUT_MS (15 s). The finally block removes the entry on success,
        // timeout, failure or cancellation alike.
        return try { withTimeout(COMMAND_TIMEOUT_MS) { deferred.await() } }
        catch (error: TimeoutCancellationException) { throw ApiNetworkException(error) }
        finally { pendingCommands.remove(requestId) }
    }

    fun close(reason: String = "stopped") {
        currentBusinessKey = null
        businessListener = null
        businessClosed = null
        mutableConnected.value = false
        // While an access listener is registered the socket stays open, and subscribe, now seeing
        // no business key, sends an unsubscribe instead.
        if (accessListener == null) closeAccount(reason) else if (accountConnected) scope.launch { subscribe() }
    }

    private fun closeAccount(reason: String) {
        // Bumping the generation first makes this socket's later onClosed or onFailure a no-op in
        // finishSocket, so a deliberate close sets no backoff and does not call onClosed.
        connectionGeneration.incrementAndGet()
        connecting = false
        accountConnected = false
        mutableConnected.value = false
        scheduler?.cancel()
        scheduler = null
        currentSocket.getAndSet(null)?.close(1000, reason)
        failPending(ApiNetworkException(IllegalStateException(reason)))
    }

    private fun createListener(generation: Long, onEvent: (StoreSocketEvent) -> Unit, onClosed: (Throwable?) -> Unit) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A socket opened for a superseded attempt is cancelled rather than adopted.
            if (!connectionGeneration.compareAndSet(generation, generation)) {
                webSocket.cancel()
                return
            }
            currentSocket.set(webSocket)
            connecting = false
            accountConnected = true
            retryAttempt = 0
            retryAt = 0
            startScheduler()
            // Every successful open re-sends the subscription for the current key, with its
            // cursor, or the unsubscribe when there is none.
            scope.launch { subscribe() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Messages from a superseded socket are dropped, as are non-JSON frames and frames
            // without a type.
            if (!connectionGeneration.compareAndSet(generation, generation)) return
            val envelope = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            val type = envelope.string("type") ?: return
            val requestId = envelope.string("requestId")
            if (type == "command.result") {
                // Any command reply may carry a new accessVersion, whether or not a command is
                // still waiting for it.
                applyAccessVersion(envelope["payload"])
                // Replies with an unknown or already timed-out requestId are dropped and do not
                // refresh lastReply.
                val pending = requestId?.let { pendingCommands.remove(it) } ?: return
                lastReply = System.nanoTime() / 1_000_000
                pending.complete(envelope["payload"] ?: JsonObject(emptyMap()))
                return
            }
            if (type == "command.error") {
                val error = envelope["error"]?.jsonObject
                // Error replies always surface as status 409, whatever the server sends.
                requestId?.let { pendingCommands.remove(it) }?.completeExceptionally(
                    ApiException(error?.string("code") ?: "REALTIME_COMMAND_FAILED", error?.string("message") ?: "实时命令失败", 409, requestId)
                )
                return
            }
            // A missing or non-numeric eventId becomes null.
            val event = StoreSocketEvent(type, envelope["eventId"]?.jsonPrimitive?.content?.toLongOrNull(), envelope["payload"])
            // public.assistance.changed 不进入 events 流；所有事件都交给 onEvent。
            if (type != "public.assistance.changed") mutableEvents.tryEmit(event)
            onEvent(event)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close frame with the same code and reason so the socket
            // completes its close; a frame without a status code is answered with 1000.
            webSocket.close(if (code == 1005) 1000 else code, reason)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = finishSocket(generation, webSocket, null, onClosed)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = finishSocket(generation, webSocket, handshakeFailure(t, response), onClosed)
    }

    private fun finishSocket(generation: Long, webSocket: WebSocket, error: Throwable?, onClosed: (Throwable?) -> Unit) {
        // Advancing the generation lets only the first of onClosed and onFailure act, and none at
        // all after closeAccount.
        if (!connectionGeneration.compareAndSet(generation, generation + 1)) return
        currentSocket.compareAndSet(webSocket, null)
        mutableConnected.value = false
        connecting = false
        accountConnected = false
        scheduler?.cancel()
        // 按重试次数退避，并加最多 25% 的随机抖动。
        val now = System.nanoTime() / 1_000_000
        // Steps through 1, 2, 5, 10, 30 and 60 s, staying at 60 s from the sixth failure on.
        // Example: with retryAttempt 2 the base is 5_000 ms, and jitter puts retryAt between 5_000
        // and 6_250 ms ahead.
        val base = arrayOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L, 60_000L)[minOf(retryAttempt, 5)]
        val jitter = base * (1 + Random.nextDouble(0.0, 0.25))
        retryAt = now + jitter.toLong(); retryAttempt++
        failPending(error ?: ApiNetworkException(IllegalStateException("WebSocket closed")))
        onClosed(error)
    }

    private fun handshakeFailure(cause: Throwable, response: Response?): Throwable {
        if (response == null) return ApiNetworkException(cause)
        // The body is read once; unparsable JSON falls back to the X-Request-ID header and an
        // HTTP_<status> code.
        val envelope = runCatching { json.decodeFromString<ApiErrorEnvelope>(response.body!!.string()) }.getOrNull()
        val requestId = envelope?.requestId ?: response.header("X-Request-ID")
        val code = envelope?.error?.code ?: "HTTP_${response.code}"
        val error = ApiException(code, envelope?.error?.message ?: "实时连接握手失败", response.code, requestId)
        // Called only for failures that have an HTTP response; plain network failures are not
        // reported.
        reportHandshakeFailure(response.code, error.code, requestId)
        return error
    }

    // Completes every waiter with the same error, so suspended sendCommand calls resume at once
    // instead of waiting out their timeout.
    private fun failPending(error: Throwable) {
        pendingCommands.values.forEach { it.completeExceptionally(error) }
        pendingCommands.clear()
    }
    // Wraps any setup error as ApiNetworkException, unless it already is one, before failing
    // waiters and notifying the caller.
    private fun reportSetupFailure(error: Throwable, onClosed: (Throwable?) -> Unit) {
        mutableConnected.value = false
        val absorbed = error as? ApiNetworkException ?: ApiNetworkException(error)
        failPending(absorbed)
        onClosed(absorbed)
    }
    private fun JsonObject.string(name: String): String? = this[name]?.jsonPrimitive?.content

    private companion object { const val LOG_TAG = "StoreRealtimeSocket"; const val COMMAND_TIMEOUT_MS = 15_000L }
}

/*
 * Builds the OkHttp client and endpoint URL for a long-lived realtime socket session.
 */
fun createStoreRealtimeSocketHttpClient(debugBuild: Boolean): OkHttpClient {
    // Only connecting is time-limited; zero read, call and ping values disable those limits, so an
    // idle socket is never cut off.
    return OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(0, TimeUnit.SECONDS)
        .apply {
            // Debug builds bypass any system proxy.
            if (debugBuild) {
                proxy(Proxy.NO_PROXY)
            }
        }
        .build()
}

fun createSessionRealtimeSocketUrl(baseUrl: String): HttpUrl {
    return validatedApiBaseUrl(baseUrl)
        .newBuilder()
        .addPathSegments("api/v1/session/realtime/socket")
        .build()
}
