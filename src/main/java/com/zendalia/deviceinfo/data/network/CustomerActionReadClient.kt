/*
 * Wraps the store endpoints of the egg API. Read calls build a URL, switch to the IO dispatcher
 * and return the typed result of the inherited authenticated execute or put helper. Three write
 * calls (staff handovers, task preflight and quick collections) share one tracking flow. Unless
 * the body carries a non-null "recovery" field, they ask taskTracking to prepare evidence and
 * attach it as "serviceEvidence". They then post and resolve that evidence with an acceptance
 * verdict and a customer id read from the response. Tracking failures never block the request, but
 * a definite client rejection marks the evidence as not accepted before the error is rethrown.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.security.AccessTokenStore
import com.zendalia.deviceinfo.tracking.TrackingEvidence
import com.zendalia.deviceinfo.tracking.trackingEvidenceAccepted
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * Open subclass that passes its token store, HTTP client and base URL straight to
 * EggApiCoreClient, which supplies json, url, execute, post, put and taskTracking.
 */
open class CustomerActionReadClient(
    tokenStore: AccessTokenStore,
    client: OkHttpClient,
    baseUrl: String,
) : EggApiCoreClient(tokenStore, client, baseUrl) {
    /**
     * Plain authenticated GET, with no tracking involved.
     */
    suspend fun pendingStaffHandovers(): StaffReceiptPage {
        val request = Request.Builder().url(url("/api/v1/store/employee-handovers")).get().build()
        return withContext(Dispatchers.IO) { execute(authenticated = true, request = request) }
    }

    /**
     * Posts the handover request through the evidence tracking flow described above and returns
     * the decoded StaffHandoverResult.
     */
    suspend fun acceptStaffReceipts(request: StaffHandoverRequest): StaffHandoverResult {
        // Declared outside the try so the ApiException handler can see it. It stays null for
        // recovery bodies or failed preparation, which turns off both resolve paths.
        var evidence: TrackingEvidence? = null
        try {
            val bodyElement = json.encodeToJsonElement(request)
            // A missing key and an explicit JSON null both count as not recovery, so
            // {"recovery":null} is still tracked, while {"recovery":{...}} skips tracking
            // entirely.
            val isRecovery = bodyElement is JsonObject &&
                bodyElement["recovery"] != null &&
                bodyElement["recovery"] != JsonNull
            val path = "/api/v1/store/employee-handovers"
            if (!isRecovery) {
                evidence = try {
                    taskTracking?.prepare(path, bodyElement)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the broad Exception catch below cannot swallow
                    // coroutine cancellation.
                    throw e
                } catch (e: Exception) {
                    // Failures while preparing tracking evidence are ignored.
                    null
                }
            }
            // Evidence is merged only into object bodies. Map plus pair builds a new map, so an
            // existing "serviceEvidence" key would be replaced.
            val body = if (evidence != null && bodyElement is JsonObject) JsonObject(
                bodyElement + ("serviceEvidence" to json.encodeToJsonElement(evidence)),
            ) else bodyElement
            val result: StaffHandoverResult =
                withContext(Dispatchers.IO) {
                    post(
                        authenticated = true,
                        request = Request.Builder()
                            .url(url(path))
                            .post(body.toString().toRequestBody(EGG_API_JSON_MEDIA_TYPE))
                            .build(),
                    )
                }
            if (evidence != null) {
                // Re-encodes the typed result to JSON so the customer id and evidence status can
                // be read generically, whatever the response class is.
                val encoded = json.encodeToJsonElement(result) as? JsonObject
                // The first customerId found wins, in this order: record.customerId, then
                // task.customerId, then top-level customerId. If none is present, null is passed
                // to resolve.
                val customerId =
                    (encoded?.get("record") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                        ?: (encoded?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                        ?: encoded?.get("customerId")?.jsonPrimitive?.content
                try {
                    // If taskTracking is null by this point, the result is returned without
                    // resolving the evidence.
                    val tracking = taskTracking ?: return result
                    tracking.resolve(
                        evidence.segment.sourceKey,
                        trackingEvidenceAccepted(
                            evidence.segment.operation,
                            encoded?.get("serviceEvidenceStatus")?.jsonPrimitive?.content,
                        ),
                        customerId,
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Failures while resolving tracking evidence are ignored.
                }
            }
            return result
        } catch (e: ApiException) {
            // Evidence is marked not accepted only for 4xx statuses other than 401, 403, 408 and
            // 429 whose code is outside the listed set. For example, 422 with an unlisted code
            // resolves false, while 409 with CLIENT_REQUEST_CONFLICT or any 5xx leaves the
            // evidence unresolved.
            if (evidence != null && e.statusCode in 400..499 && e.statusCode !in setOf(401, 403, 408, 429) && e.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_RESULT_UNKNOWN", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_CONFLICT", "ONLINE_NETWORK_REQUIRED")) taskTracking?.resolveRefused(evidence.segment.sourceKey)
            // The API error always propagates to the caller, whether or not the evidence was
            // resolved.
            throw e
        }
    }

    suspend fun employeeLoginPolicy(): EmployeeLoginPolicyPayload {
        // Reads the current off-duty login setting; setEmployeeLoginPolicy below writes it on the
        // same path.
        val request = Request.Builder().url(url("/api/v1/store/off-duty-login")).get().build()
        return withContext(Dispatchers.IO) { execute(authenticated = true, request = request) }
    }

    suspend fun setEmployeeLoginPolicy(storeID: String, allowed: Boolean): EmployeeLoginPolicyPayload {
        // Serialized with the explicit serializer into a PUT body that carries the store id and
        // the allowed flag.
        val body = json.encodeToString(EmployeeLoginPolicyRequest.serializer(), EmployeeLoginPolicyRequest(storeID, allowed))
            .toRequestBody(EGG_API_JSON_MEDIA_TYPE)
        val request = Request.Builder().url(url("/api/v1/store/off-duty-login")).put(body).build()
        return withContext(Dispatchers.IO) { put(authenticated = true, request = request) }
    }

    /**
     * Builds the URL with HttpUrl so the query values are encoded. customerId goes into the path
     * as given. For example, group "A" with position 3 gives ?group=A&position=3, and a null
     * position omits that parameter.
     */
    suspend fun customerDeliveryOrderPreview(customerId: String, group: String, position: Int?): CustomerDeliveryOrderInfo {
        val root = url("/api/v1/store/customers/$customerId/delivery-order").toHttpUrl().newBuilder()
            .addQueryParameter("group", group)
        position?.let { root.addQueryParameter("position", it.toString()) }
        val request = Request.Builder().url(root.build()).get().build()
        return withContext(Dispatchers.IO) { execute(authenticated = true, request = request) }
    }

    /**
     * With no customerId, the create context is requested without a customer filter.
     */
    suspend fun shipmentCreateContext(customerId: String? = null): ShipmentCreateContextPayload {
        val url = url("/api/v1/store/shipment-records/create-context").toHttpUrl().newBuilder()
            .apply { if (customerId != null) addQueryParameter("customerId", customerId) }
            .build()
        val request = Request.Builder().url(url).get().build()
        return withContext(Dispatchers.IO) { execute(authenticated = true, request = request) }
    }

    /**
     * group and search are always sent, even when empty. The cursor is added only when non-null,
     * for paging.
     */
    suspend fun shipmentCustomerOptions(group: String, search: String, cursor: String?): ShipmentOptionsPayload {
        val url = url("/api/v1/store/shipment-records/customer-options").toHttpUrl().newBuilder()
            .addQueryParameter("group", group)
            .addQueryParameter("search", search)
            .apply { if (cursor != null) addQueryParameter("cursor", cursor) }
            .build()
        val request = Request.Builder().url(url).get().build()
        return withContext(Dispatchers.IO) { execute(authenticated = true, request = request) }
    }

    /**
     * Same tracking flow as acceptStaffReceipts, applied to a body built from the task type and id
     * list.
     */
    suspend fun customerTaskPreflight(type: String, ids: List<String>): CustomerTaskPreflightPayload {
        var evidence: TrackingEvidence? = null
        try {
            val bodyElement = json.encodeToJsonElement(CustomerTaskPreflightRequest(type, ids))
            val isRecovery = bodyElement is JsonObject &&
                bodyElement["recovery"] != null &&
                bodyElement["recovery"] != JsonNull
            val path = "/api/v1/store/customers/task-preflight"
            if (!isRecovery) {
                evidence = try {
                    taskTracking?.prepare(path, bodyElement)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Failures while preparing tracking evidence are ignored.
                    null
                }
            }
            // The evidence is added only when preparation produced some, so recovery or failed
            // preparation sends the plain request.
            val body =
                if (evidence != null && bodyElement is JsonObject) JsonObject(bodyElement + ("serviceEvidence" to json.encodeToJsonElement(evidence))) else bodyElement
            val result: CustomerTaskPreflightPayload =
                withContext(Dispatchers.IO) {
                    post(
                        authenticated = true,
                        request = Request.Builder().url(url(path)).post(body.toString().toRequestBody(EGG_API_JSON_MEDIA_TYPE)).build(),
                    )
                }
            if (evidence != null) {
                val encoded = json.encodeToJsonElement(result) as? JsonObject
                val customerId =
                    (encoded?.get("record") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                        ?: (encoded?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                        ?: encoded?.get("customerId")?.jsonPrimitive?.content
                try {
                    // With no tracking available, the post-response bookkeeping is skipped and the
                    // payload is returned as is.
                    val tracking = taskTracking ?: return result
                    tracking.resolve(
                        evidence.segment.sourceKey,
                        trackingEvidenceAccepted(
                            evidence.segment.operation,
                            encoded?.get("serviceEvidenceStatus")?.jsonPrimitive?.content,
                        ),
                        customerId,
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Failures while resolving tracking evidence are ignored.
                }
            }
            return result
        } catch (e: ApiException) {
            // Same rejection rule as for handovers: only definite client errors outside the listed
            // statuses and codes mark the evidence as rejected.
            if (evidence != null && e.statusCode in 400..499 && e.statusCode !in setOf(401, 403, 408, 429) && e.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_RESULT_UNKNOWN", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_CONFLICT", "ONLINE_NETWORK_REQUIRED")) taskTracking?.resolveRefused(evidence.segment.sourceKey)
            throw e
        }
    }

    suspend fun employeeReceiptOptions(customerId: String): EmployeeReceiptOptions {
        // Lists the receipt options for one customer; createCustomerQuickCollection with employee
        // set posts to this same path.
        val request = Request.Builder().url(url("/api/v1/store/customers/$customerId/employee-receipts")).get().build()
        return withContext(Dispatchers.IO) { execute(authenticated = true, request = request) }
    }

    /**
     * employee chooses the endpoint: true posts to employee-receipts, false to quick-collections.
     * The tracking flow matches the other write calls.
     */
    suspend fun createCustomerQuickCollection(customerId: String, request: CustomerQuickCollectionRequest, employee: Boolean = false): CustomerQuickCollectionPayload {
        var evidence: TrackingEvidence? = null
        try {
            // The path is fixed before prepare runs, so the evidence is tied to the endpoint that
            // is actually called.
            val path = "/api/v1/store/customers/$customerId/" + if (employee) "employee-receipts" else "quick-collections"
            val bodyElement = json.encodeToJsonElement(request)
            val isRecovery = bodyElement is JsonObject &&
                bodyElement["recovery"] != null &&
                bodyElement["recovery"] != JsonNull
            if (!isRecovery) {
                evidence = try {
                    taskTracking?.prepare(path, bodyElement)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Failures while preparing tracking evidence are ignored.
                    null
                }
            }
            val body =
                if (evidence != null && bodyElement is JsonObject) JsonObject(bodyElement + ("serviceEvidence" to json.encodeToJsonElement(evidence))) else bodyElement
            val result: CustomerQuickCollectionPayload =
                withContext(Dispatchers.IO) {
                    post(
                        authenticated = true,
                        request = Request.Builder().url(url(path)).post(body.toString().toRequestBody(EGG_API_JSON_MEDIA_TYPE)).build(),
                    )
                }
            if (evidence != null) {
                val encoded = json.encodeToJsonElement(result) as? JsonObject
                // Named apart from the customerId parameter; it holds the id reported in the
                // response, which resolve receives.
                val recordCustomerId =
                    (encoded?.get("record") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                        ?: (encoded?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                        ?: encoded?.get("customerId")?.jsonPrimitive?.content
                try {
                    val tracking = taskTracking ?: return result
                    tracking.resolve(
                        evidence.segment.sourceKey,
                        trackingEvidenceAccepted(
                            evidence.segment.operation,
                            encoded?.get("serviceEvidenceStatus")?.jsonPrimitive?.content,
                        ),
                        recordCustomerId,
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Failures while resolving tracking evidence are ignored.
                }
            }
            return result
        } catch (e: ApiException) {
            // The rejection filter is identical to the other two write calls, so evidence is left
            // pending when the outcome may still be unknown.
            if (evidence != null && e.statusCode in 400..499 && e.statusCode !in setOf(401, 403, 408, 429) && e.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_RESULT_UNKNOWN", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_CONFLICT", "ONLINE_NETWORK_REQUIRED")) taskTracking?.resolveRefused(evidence.segment.sourceKey)
            throw e
        }
    }

    suspend fun customerCollectionHistory(customerId: String, type: String, cursor: String?, summary: Boolean, limit: Int, from: String?, to: String?): CustomerCollectionHistoryPayload {
        // The path segment uses the lowercased type, but the flags compare the original string
        // case-sensitively. "DELIVERY" gives delivery-history with includeStoreShipments=true.
        // "PURCHASE" gives includeStoreShipments=false plus includeEmptyReleases=true. Lowercase
        // "delivery" would send includeStoreShipments=false.
        val url = customerHistoryUrl(customerId, type.lowercase(), cursor, summary, limit, from, to)
            .newBuilder()
            .addQueryParameter("includeQuickCollections", "true")
            .addQueryParameter("includeStoreShipments", (type == "DELIVERY").toString())
            .apply { if (type == "PURCHASE") addQueryParameter("includeEmptyReleases", "true") }
            .build()
        val request = Request.Builder().url(url).get().build()
        return withContext(Dispatchers.IO) { execute(authenticated = true, request = request) }
    }
    /**
     * Shared history URL builder. It always sends limit (default 20) and includeSummary, and it
     * adds cursor, from and to only when they are non-null.
     */
    protected fun customerHistoryUrl(customerId: String, kind: String, cursor: String?, includeSummary: Boolean, limit: Int = 20, from: String? = null, to: String? = null) =
        url("/api/v1/store/customers/$customerId/${kind}-history").toHttpUrl().newBuilder()
            .addQueryParameter("limit", limit.toString())
            .addQueryParameter("includeSummary", includeSummary.toString())
            .apply { if (cursor != null) addQueryParameter("cursor", cursor); if (from != null) addQueryParameter("from", from); if (to != null) addQueryParameter("to", to) }.build()
}

/*
 * Performs one request for shipment customer options and returns the decoded payload. Protected
 * calls first register with the cancellation boundary, then get the auth, interlock and
 * payment-window headers, and are refused while offline unless they are business reads or resolve
 * calls. Every request then gets the device context and common headers and runs through online
 * recovery or the buffered read-retry path. Failures become ApiException, ApiResponseException or
 * ApiNetworkException, and image transfer progress is closed on every exit.
 */
/**
 * Reads the shipment customer options through the API transport. Protected calls are
 * tracked by the cancellation boundary and carry the auth and payment-interlock headers.
 */
suspend fun readShipmentCustomerOptions(
    scope: CoroutineScope,
    transport: EggApiTransport,
    builder: Request.Builder,
    isProtected: Boolean,
): ShipmentOptionsPayload {
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (isProtected) {
        val boundary = transport.cancellationBoundary
        if (boundary != null) {
            // Builds a request only to read its path, before any headers are attached.
            val requestPath = builder.build().url.encodedPath
            cancellationIdentity = boundary.beforeRequest(requestPath)
        }
    }
    if (isProtected) {
        // A missing token throws here, before the try block, so the boundary's rejected callback
        // is not reached.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    val request = builder.build()
    // For example, a protected call with recovery configured, not a business read, to a path not
    // ending in /resolve, fails with 409 while offline and is never sent.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferToken = imageStage?.let(ImageTransferProgress::begin)
    return try {
        // Only protected calls with recovery configured use executeHttp and its retry callbacks.
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<ShipmentOptionsPayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An error body that fails to decode is ignored, so a 503 with plain text yields code
            // HTTP_503 and the default message.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                code = envelope?.error?.code ?: "HTTP_${response.code}",
                message = envelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = envelope?.requestId ?: response.requestId,
                openTaskCount = envelope?.error?.details?.openTaskCount,
                paymentMethod = envelope?.error?.details?.paymentMethod,
                requiredAmount = envelope?.error?.details?.requiredAmount,
                availableAmount = envelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(ShipmentOptionsPayload.serializer()),
                response.body,
            ).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // The lock endpoint itself is exempt, so a busy lock there does not reject the window
        // token.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // Throws if the scope was cancelled, so cancellation is not reported as a network error.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
