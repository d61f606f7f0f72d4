/*
 * Wraps an OkHttp client to send JSON requests to one API base URL, with coroutine cancellation
 * and a uniform error model. The post, put and delete helpers build requests, and the execute
 * overloads run them on the IO dispatcher. They all funnel into executeBuilderBody, which adds
 * auth and protocol headers, refuses offline writes, and maps failures to ApiException subtypes.
 * The raw call goes through executeBufferedWithReadRetry and executeCancellable, which read the
 * whole body into a BufferedApiResponse. Only post talks to the task-tracking hook: it attaches
 * evidence before sending and resolves or refuses it afterwards.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.OnlineRequestRecovery
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import com.zendalia.deviceinfo.tracking.TaskTracking
import com.zendalia.deviceinfo.tracking.TrackingEvidence
import com.zendalia.deviceinfo.tracking.trackingEvidenceAccepted
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.closeQuietly
import java.util.UUID

open class EggApiTransport(
    @PublishedApi internal val tokenStore: AccessTokenStore,
    protected val client: OkHttpClient,
    baseUrl: String,
) {
    private val serviceBaseUrl: String = validatedApiBaseUrl(baseUrl).toString().trimEnd('/')
    internal val environmentIdentity: String get() = serviceBaseUrl
    /**
     * ignoreUnknownKeys lets replies carry fields the models lack, explicitNulls = false leaves
     * null properties out of encoded bodies, and encodeDefaults = true writes default values.
     */
    @PublishedApi internal val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }
    /**
     * All four hooks are optional; when one is null, executeBuilderBody and post simply skip the
     * step that uses it.
     */
    var cancellationBoundary: CancellationNetworkBoundary? = null
    var deviceContextProvider: (() -> ClientDeviceContextPayload)? = null
    var taskTracking: TaskTracking? = null
    var onlineRecovery: OnlineRequestRecovery? = null

    protected suspend inline fun <reified RequestType, reified ResponseType> post(
        path: String,
        requestBody: RequestType,
        authenticated: Boolean = true,
    ): ResponseType {
        val baseElement = json.encodeToJsonElement(serializer<RequestType>(), requestBody)
        // A body whose "recovery" key holds a non-null value gets no tracking evidence;
        // {"recovery": null} or a missing key counts as no recovery.
        val hasRecovery = baseElement.let { it is JsonObject && (it["recovery"] != null && it["recovery"] != JsonNull) }
        // If preparing evidence fails with anything but cancellation, evidence becomes null and
        // the request is still sent, untracked.
        val evidence = if (hasRecovery) null else try {
            taskTracking?.prepare(path, baseElement)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
        // Evidence is merged only into object bodies, replacing any existing "serviceEvidence"
        // key; arrays and primitives are sent unchanged.
        val payloadElement = if (evidence != null && baseElement is JsonObject) {
            val withEvidence = baseElement + ("serviceEvidence" to json.encodeToJsonElement(TrackingEvidence.serializer(), evidence))
            JsonObject(withEvidence)
        } else baseElement
        val requestBuilder = Request.Builder().url(url(path)).post(payloadElement.toString().toRequestBody(EGG_API_JSON_MEDIA_TYPE))
        try {
            val response = execute<ResponseType>(requestBuilder, authenticated)
            if (evidence != null) {
                // The decoded response is re-encoded to JSON to find a customer id: first
                // record.customerId, then task.customerId, then a top-level customerId.
                val responseElement = json.encodeToJsonElement(serializer<ResponseType>(), response)
                val responseObject = responseElement as? JsonObject
                val record = responseObject?.get("record")
                val customerIdentifier = (record as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                    ?: (responseObject?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                    ?: responseObject?.get("customerId")?.jsonPrimitive?.content
                try {
                    // The accepted flag comes from trackingEvidenceAccepted, using the evidence
                    // operation and the response's "serviceEvidenceStatus" text, which may be
                    // null.
                    taskTracking?.resolve(
                        evidence.segment.sourceKey,
                        trackingEvidenceAccepted(
                            evidence.segment.operation,
                            responseObject?.get("serviceEvidenceStatus")?.jsonPrimitive?.content,
                        ),
                        customerIdentifier,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Tracking failures don't affect the response.
                }
            }
            return response
        } catch (error: ApiException) {
            // Evidence is marked refused only for a definite client rejection: a 4xx other than
            // 401, 403, 408 or 429, and none of the listed in-progress, unknown or offline codes.
            // For example, 422 with code "VALIDATION" is refused, while 409
            // "CLIENT_REQUEST_CONFLICT" is not. The error is rethrown either way.
            if (evidence != null && error.statusCode in 400..499 && error.statusCode !in setOf(401, 403, 408, 429) &&
                error.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_RESULT_UNKNOWN", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_CONFLICT", "ONLINE_NETWORK_REQUIRED")
            ) {
                taskTracking?.resolveRefused(evidence.segment.sourceKey)
            }
            throw error
        }
    }

    /**
     * Unlike post, put sends the encoded body as is, with no tracking evidence.
     */
    protected suspend inline fun <reified RequestType, reified ResponseType> put(
        path: String,
        requestBody: RequestType,
        authenticated: Boolean = true,
    ): ResponseType {
        val requestBuilder = Request.Builder()
            .url(url(path))
            .put(json.encodeToString(serializer<RequestType>(), requestBody).toRequestBody(EGG_API_JSON_MEDIA_TYPE))

        return execute<ResponseType>(requestBuilder, authenticated)
    }

    protected suspend inline fun <reified ResponseType> delete(
        path: String,
        authenticated: Boolean = true,
    ): ResponseType {
        val requestBuilder = Request.Builder()
            .url(url(path))
            .delete()

        return execute<ResponseType>(requestBuilder, authenticated)
    }

    /**
     * The reply is decoded as an ApiEnvelope of ResponseType, and only its data field is returned.
     */
    protected suspend inline fun <reified ResponseType> execute(
        requestBuilder: Request.Builder,
        authenticated: Boolean = true,
    ): ResponseType = withContext(Dispatchers.IO) {
        executeBuilderBody(authenticated, requestBuilder) { responseBody ->
            json.decodeFromString(ApiEnvelope.serializer(serializer<ResponseType>()), responseBody).data
        }
    }

    protected suspend inline fun <reified ResponseType> execute(
        authenticated: Boolean,
        requestBuilder: Request.Builder,
    ): ResponseType = execute(requestBuilder, authenticated)

    /**
     * This overload runs the request through the given transport instance, with that instance's
     * token store, hooks and base URL.
     */
    protected suspend inline fun <reified ResponseType> execute(
        authenticated: Boolean,
        transport: EggApiTransport,
        request: Request.Builder,
    ): ResponseType = transport.execute(request, authenticated)

    /**
     * The one pipeline behind execute: cancellation guard, token and interlock headers, the offline
     * refusal of protected writes, online recovery, and the mapping of replies and failures.
     */
    @PublishedApi
    internal suspend fun <T> executeBuilderBody(
        authenticated: Boolean,
        builder: Request.Builder,
        decode: (String) -> T,
    ): T {
        // builder.build() needs the URL already set on the builder. The identity returned here is
        // handed back to rejected if the call ends in an ApiException.
        val cancellationIdentity = if (authenticated) {
            cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else null
        if (authenticated) {
            // A missing token fails with a 401 before any network traffic or cancellation-boundary
            // rejection.
            val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Protected writes are refused while offline only when recovery is configured; reads and
        // paths ending in "/resolve" still go out. Because this throw comes before the try, it
        // skips the interlock and cancellation-boundary handling below.
        if (authenticated && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // Progress tracking starts only for paths that ImageTransferProgress.stage maps to a
        // stage, and the finally block always ends it.
        val imageTransfer = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            val recovery = onlineRecovery
            val response = if (authenticated && recovery != null) {
                // With recovery configured, the recovery hook drives execution and gets both the
                // decoder and the raw buffered executor.
                recovery.executeHttp(request, { body -> decode(body) }, ::executeBufferedWithReadRetry)
            } else {
                executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // An unreadable error body falls back to code "HTTP_<status>", a generic message
                // and the response's own request id; a 502 HTML page becomes "HTTP_502".
                val envelope = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
                throw ApiException(
                    envelope?.error?.code ?: "HTTP_${response.code}",
                    envelope?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    envelope?.requestId ?: response.requestId,
                    envelope?.error?.details?.openTaskCount,
                    envelope?.error?.details?.paymentMethod,
                    envelope?.error?.details?.requiredAmount,
                    envelope?.error?.details?.availableAmount,
                    response.retryAfterMillis,
                )
            }
            // Only a SerializationException from decoding is wrapped; the first catch below
            // rethrows ApiResponseException unchanged.
            return try {
                decode(response.body)
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // ensureActive turns an I/O failure caused by cancellation into a
            // CancellationException instead of a network error.
            coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } catch (error: ApiException) {
            // A busy or lost interlock drops the payment window token, except when the failing
            // call is the lock request itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (authenticated) cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
        } finally {
            ImageTransferProgress.end(imageTransfer)
        }
    }

    @PublishedApi internal fun url(path: String): String = "$serviceBaseUrl$path"

    // A support call that carries its own Authorization (or none), decoded from its envelope.
    internal suspend inline fun <reified T> exchange(request: Request, authenticated: Boolean): T =
        withContext(Dispatchers.IO) { supportExchangeExecute<T>(authenticated, this@EggApiTransport, request.newBuilder()) }

    /**
     * Each call is registered with OnlineNetworkState, and exactly one outcome is reported:
     * responseReceived on success, or requestFailed on the final I/O error.
     */
    internal suspend fun executeBufferedWithReadRetry(request: Request): BufferedApiResponse {
        val trackingToken = OnlineNetworkState.beginRequest()
        // Business reads get one retry with a fresh connection pool when the response ends early.
        var prematureReadRetries = if (isBusinessReadRequest(request.method, request.url.encodedPath)) 1 else 0
        var currentRequest = request
        while (true) {
            coroutineContext.ensureActive()
            try {
                val response = executeCancellable(currentRequest)
                coroutineContext.ensureActive()
                OnlineNetworkState.responseReceived(trackingToken)
                return response
            } catch (error: IOException) {
                coroutineContext.ensureActive()
                if (prematureReadRetries > 0 && error.isPrematureResponseEnd()) {
                    prematureReadRetries--
                    client.connectionPool.evictAll()
                    continue
                }
                // Path segments containing digits are blanked in the failure report.
                val path = currentRequest.url.encodedPath.split('/').joinToString(separator = "/") { part ->
                    if (part.any(Char::isDigit)) "" else part
                }
                OnlineNetworkState.requestFailed(
                    trackingToken,
                    "${currentRequest.method} $path",
                    error::class.java.simpleName,
                )
                throw error
            }
        }
    }

    /**
     * Any HTTP response, including an error status, counts as reachable; only an I/O failure
     * raises ApiNetworkException. As a GET it also gets the premature-read retry.
     */
    suspend fun checkApiReachability() {
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(url("/healthz"))
                    .get()
                    .build()
                executeBufferedWithReadRetry(request)
            } catch (error: IOException) {
                coroutineContext.ensureActive()
                throw ApiNetworkException(error)
            }
        }
    }

    /**
     * Bridges OkHttp's asynchronous enqueue to a suspending call, so that cancelling the coroutine
     * cancels the in-flight call.
     */
    private suspend fun executeCancellable(request: Request): BufferedApiResponse = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        continuation.invokeOnCancellation(CallCancelHandler(call))
        call.enqueue(ResponseCallback(continuation))
    }
}

/**
 * Registered as the continuation's cancellation handler; it only cancels the OkHttp call.
 */
private class CallCancelHandler(
    private val call: Call,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}

private class ResponseCallback(
    private val continuation: CancellableContinuation<BufferedApiResponse>,
) : Callback {
    override fun onFailure(call: Call, error: IOException) {
        // After cancellation the continuation is already completed, so the resulting failure is
        // dropped.
        if (!continuation.isCompleted) continuation.resumeWithException(error)
    }

    override fun onResponse(call: Call, response: Response) {
        // A response that arrives after cancellation is closed unread so its connection is
        // released.
        if (continuation.isCompleted) {
            response.closeQuietly()
            return
        }
        runCatching {
            // The body is read fully into a string inside use, so the response is closed before
            // resuming; a read error resumes the caller with that error.
            response.use { upstream ->
                BufferedApiResponse(upstream.code, upstream.headers, upstream.body!!.string())
            }
        }.onSuccess { bufferedResponse ->
            continuation.resume(bufferedResponse)
        }.onFailure { error ->
            continuation.resumeWithException(error)
        }
    }
}

/*
 * Classifies an API call as a business read: any GET, the customer task preflight POST, or a POST
 * to a pending assignment's query or transfer-preview path.
 */
internal fun isBusinessReadRequest(method: String, path: String): Boolean {
    // The preflight POST is matched exactly; any GET counts as a read whatever its path.
    if (method == "POST" && path == "/api/v1/store/customers/task-preflight") return true
    if (method == "GET") return true
    if (method != "POST" || !path.startsWith("/api/v1/pages/pending-assignments/")) {
        return false
    }
    val remainder = path.removePrefix("/api/v1/pages/pending-assignments/")
    val parts = remainder.split('/')
    // Exactly two segments are required, e.g. "<uuid>/query" or "<uuid>/transfer-preview";
    // "<uuid>/query/extra" is rejected.
    if (parts.size != 2 || parts[1] !in setOf("query", "transfer-preview")) return false
    // The id must round-trip as canonical lowercase UUID text, so uppercase ids are rejected.
    return runCatching { UUID.fromString(parts[0]).toString() == parts[0] }.getOrDefault(false)
}

/**
 * The JVM name keeps this extension from clashing with the two-String top-level function, since
 * both compile to the same static signature.
 */
@JvmName("isBusinessReadMethod")
internal fun String.isBusinessReadRequest(path: String): Boolean = isBusinessReadRequest(this, path)
