/*
 * Supports replaying online requests after recovery. A method-and-path table decides which calls
 * count as business mutations. A key-order-independent SHA-256 digest identifies a payload apart
 * from its top-level client id. A recovered response is rewritten to carry the caller's id, and a
 * response body is checked for non-null data.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.OnlineRequestDao
import com.zendalia.deviceinfo.data.local.OnlineRequestRecord
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import com.zendalia.deviceinfo.data.network.BufferedApiResponse
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request
import okio.Buffer

// Replaces every "clientRequestId" equal to the original id with the caller's id, recursively.
fun correlateRecoveredResponse(
    value: JsonElement,
    original: String,
    caller: String,
): JsonElement = when (value) {
    is JsonObject -> JsonObject(
        value.mapValues { (k, v) ->
            if (k == "clientRequestId" && v is JsonPrimitive && v.content == original)
                // Only the matching primitive is replaced; every other value, including a
                // non-matching clientRequestId, is recursed into.
                JsonPrimitive(caller)
            else
                correlateRecoveredResponse(v, original, caller)
        },
    )
    is JsonArray -> JsonArray(value.map { correlateRecoveredResponse(it, original, caller) })
    else -> value
}

/**
 * Rules run top to bottom and the first match wins. POST /api/v1/store/service-points/orders is
 * true before the service-points exclusion is reached, and a GET on /api/v1/store/x falls to the
 * method check and is false.
 */
fun onlineBusinessMutation(method: String, path: String): Boolean = when {
    method == "PUT" && path.startsWith("/api/v1/store/tutorials/") && path.endsWith("/completion") -> false
    path == "/api/v1/store/customers/task-preflight" -> false
    path.startsWith("/api/v1/pages/pending-assignments/") -> {
        val parts = path.removePrefix("/api/v1/pages/pending-assignments/").split('/')
        // The id must survive a UUID round trip unchanged, so an uppercase id fails because
        // toString yields lowercase. A third segment makes parts.size 3 and the result false.
        method == "POST" && parts.size == 2 && parts[1] == "transfer" &&
            runCatching { UUID.fromString(parts[0]).toString() == parts[0] }.getOrDefault(false)
    }
    path == "/api/v1/store/purchase-payment-lock" ||
        (path.startsWith("/api/v1/store/pending-payments/") && path.endsWith("/information")) -> false
    method == "POST" && path in setOf("/api/v1/store/service-points/orders", "/api/v1/referrals/withdrawals") -> true
    method !in setOf("POST", "PUT", "PATCH", "DELETE") -> false
    path.startsWith("/api/v1/store/service-points") ||
        path.endsWith("/locations") ||
        path.endsWith("/telemetry") ||
        path.endsWith("/recovery-analyses") -> false
    path.startsWith("/api/v1/store/") ||
        path.startsWith("/api/v1/help-requests") ||
        path == "/api/v1/onboarding/store" -> true
    else -> false
}

// SHA-256 hex of the key-sorted payload, ignoring a top-level "clientRequestId".
@Throws(NoSuchAlgorithmException::class)
fun payloadDigest(payload: JsonElement): String {
    // Only the outer clientRequestId is dropped; nested ones still change the digest.
    val business = if (payload is JsonObject) JsonObject(payload - "clientRequestId") else payload
    val canonical = canonicalPayload(business).toString().toByteArray(Charsets.UTF_8)
    return MessageDigest.getInstance("SHA-256").digest(canonical).joinToString("") { "%02x".format(it) }
}

/**
 * Keys are sorted at every depth so {"b":1,"a":2} and {"a":2,"b":1} hash alike; array order is
 * kept.
 */
private fun canonicalPayload(value: JsonElement): JsonElement = when (value) {
    is JsonObject -> JsonObject(value.toSortedMap().mapValues { canonicalPayload(it.value) })
    is JsonArray -> JsonArray(value.map(::canonicalPayload))
    else -> value
}

fun validateMutationEnvelope(body: String) {
    // Malformed JSON throws from the parser; a non-object body, or missing or null data, fails the
    // require with IllegalArgumentException.
    val data = (Json.parseToJsonElement(body) as? JsonObject)?.get("data")
    require(data != null && data !is JsonNull) { "业务响应信封不完整" }
}

/**
 * Journal of business writes whose outcome the app may not have seen. Each write is recorded
 * before it is sent and forgotten once a reply arrives; when the reply is lost, the server's
 * request lookup (operationInvoker) settles it, now or on a later recoverPending.
 */
class OnlineRequestRecovery(
    private val dao: OnlineRequestDao,
    private val serverScope: String,
    private val scopeProvider: () -> OnlineRequestScope?,
    private val operationInvoker: suspend (String) -> OnlineRequestResolution,
    private val dataSignals: (String) -> Unit,
    private val beforeExpire: (OnlineRequestRecord) -> Unit = {},
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun executeHttp(
        request: Request,
        validate: (String) -> Any?,
        send: suspend (Request) -> BufferedApiResponse,
    ): BufferedApiResponse {
        val path = request.url.encodedPath
        val scope = scopeProvider()
        if (!onlineBusinessMutation(request.method, path) || scope == null) return send(request)
        val body = request.body?.let { Buffer().also(it::writeTo).readUtf8() }.orEmpty()
        val payload = runCatching { Json.parseToJsonElement(body) }.getOrDefault(JsonObject(emptyMap()))
        val requestId = request.header("X-Client-Request-ID")
            ?: ((payload as? JsonObject)?.get("clientRequestId") as? JsonPrimitive)?.content
            ?: UUID.randomUUID().toString()
        val operation = "${request.method} $path"
        return journaled(scope, requestId, operation, payload, validate) {
            send(request.newBuilder().header("X-Client-Request-ID", requestId).build())
        }
    }

    // Socket commands: the block sends the command under the given request id.
    suspend fun execute(
        operation: String,
        payload: JsonElement,
        block: suspend (String, JsonElement) -> BufferedApiResponse,
    ): BufferedApiResponse {
        val scope = scopeProvider() ?: throw ApiException("CLIENT_RECOVERY_REQUIRED", "请求恢复尚未就绪，请重新进入应用", 409, null)
        val requestId = ((payload as? JsonObject)?.get("clientRequestId") as? JsonPrimitive)?.content
            ?: UUID.randomUUID().toString()
        return journaled(scope, requestId, operation, payload, validateMutationEnvelopeOrError) { block(requestId, payload) }
    }

    // Settles one earlier request of the current account and store by its reference.
    suspend fun <T> resolveOperation(
        reference: OpeningRequestReference,
        operation: String,
        onScopeVerified: () -> Unit = {},
        validate: (String) -> T,
    ): BufferedApiResponse {
        val scope = scopeProvider()
        require(scope != null && scope.accountId == reference.accountId && scope.storeId == reference.storeId) { "查单归属不一致" }
        onScopeVerified()
        val resolution = operationInvoker(reference.requestId)
        require(resolution.requestId == reference.requestId) { "查单编号不一致" }
        if (resolution.state != "NOT_APPLIED" && resolution.state != "PROCESSING") {
            require(resolution.operation == operation) { "查单业务不一致" }
        }
        return settled(reference.requestId, operation, resolution, reference.requestId, validate)
            ?: throw ApiException("CLIENT_REQUEST_PROCESSING", "原请求仍在处理中，请稍后再试", 409, null)
    }

    // Resolves every pending write of the current scope; old ones are expired. True when none is
    // left unresolved: false when the network failed or the server still processes one.
    suspend fun recoverPending(): Boolean {
        val scope = scopeProvider() ?: return true
        var settled = true
        val now = System.currentTimeMillis()
        for (record in dao.pending(scope.accountId, scope.storeId)) {
            if (record.serverScope != scopedServer(scope) || record.operation.startsWith("SERVICE_POINT")) continue
            if (now - record.createdAt > EXPIRY_MILLIS) {
                beforeExpire(record)
                dao.delete(record.requestId)
                continue
            }
            val resolution = try {
                operationInvoker(record.requestId)
            } catch (error: ApiNetworkException) {
                return false
            } catch (error: ApiException) {
                if (error.code == "CLIENT_REQUEST_UNKNOWN") {
                    dao.delete(record.requestId)
                    dataSignals(record.operation)
                } else {
                    settled = false
                }
                continue
            }
            if (resolution.state != "PROCESSING") {
                dao.delete(record.requestId)
                dataSignals(record.operation)
            } else {
                settled = false
            }
        }
        return settled
    }

    private suspend fun journaled(
        scope: OnlineRequestScope,
        requestId: String,
        operation: String,
        payload: JsonElement,
        validate: (String) -> Any?,
        send: suspend () -> BufferedApiResponse,
    ): BufferedApiResponse {
        val digest = payloadDigest(payload)
        val earlier = dao.find(requestId)
        if (earlier != null) {
            if (earlier.requestHash != digest || earlier.operation != operation) {
                throw ApiException("CLIENT_REQUEST_CONFLICT", "同一请求编号的内容已变化，请刷新后重试", 409, null)
            }
            // A repeat of a write whose reply was lost: its outcome comes from the server first.
            resolveNow(requestId, operation, validate)?.let { return it }
        }
        if (dao.find(requestId) == null) {
            dao.insert(OnlineRequestRecord(requestId, scope.accountId, scope.storeId, scopedServer(scope), operation, operation.substringAfter(' '), digest))
        }
        val response = try {
            send()
        } catch (error: IOException) {
            resolveNow(requestId, operation, validate)?.let { return it }
            throw error
        } catch (error: ApiNetworkException) {
            resolveNow(requestId, operation, validate)?.let { return it }
            throw error
        }
        if (response.code !in UNCERTAIN_STATUSES) {
            dao.delete(requestId)
            if (response.isSuccessful) dataSignals(operation)
        }
        return response
    }

    // The settled reply, null while the outcome is still unknown (the record then stays).
    private suspend fun resolveNow(requestId: String, operation: String, validate: (String) -> Any?): BufferedApiResponse? {
        val resolution = try {
            operationInvoker(requestId)
        } catch (error: ApiNetworkException) {
            return null
        } catch (error: ApiException) {
            if (error.code != "CLIENT_REQUEST_UNKNOWN") return null
            OnlineRequestResolution(requestId, "NOT_APPLIED")
        }
        if (resolution.state == "NOT_APPLIED") {
            dao.delete(requestId)
            return null
        }
        return settled(requestId, operation, resolution, requestId, validate)
    }

    private suspend fun settled(
        requestId: String,
        operation: String,
        resolution: OnlineRequestResolution,
        callerId: String,
        validate: (String) -> Any?,
    ): BufferedApiResponse? {
        when (resolution.state) {
            "PROCESSING" -> return null
            "NOT_APPLIED" -> {
                dao.delete(requestId)
                val error = """{"error":{"code":"CLIENT_REQUEST_NOT_APPLIED","message":"原请求未执行"},"requestId":"$requestId"}"""
                return BufferedApiResponse(false, 409, requestId, null, error)
            }
        }
        val stored = resolution.responseBody
            ?: throw ApiException("CLIENT_REQUEST_RESULT_UNKNOWN", "原请求结果暂不可用，请稍后再试", 409, requestId)
        val body = json.encodeToString(JsonElement.serializer(), correlateRecoveredResponse(stored, requestId, callerId))
        val success = resolution.state == "SUCCEEDED" && resolution.responseStatus in 200..299
        if (success) validate(body)
        dao.delete(requestId)
        dataSignals(operation)
        return BufferedApiResponse(success, resolution.responseStatus.takeIf { it > 0 } ?: if (success) 200 else 409, requestId, null, body)
    }

    private fun scopedServer(scope: OnlineRequestScope) = SessionStorageScope.bind(serverScope, scope.storageKey)

    private companion object {
        const val EXPIRY_MILLIS = 24L * 60 * 60 * 1000
        // Gateway failures and time-outs leave open whether the server applied the write.
        val UNCERTAIN_STATUSES = setOf(408, 502, 503, 504)
        val validateMutationEnvelopeOrError: (String) -> Unit = { body -> validateMutationEnvelope(body) }
    }
}
