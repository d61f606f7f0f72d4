/*
 * Sends store shipment records and temporary balances to the server, or, when asked to recover,
 * looks up what happened to an earlier submission instead of sending it again. A fresh submission
 * builds a POST whose X-Client-Request-ID header carries the input's clientRequestId, then passes
 * it to executeOnline on the IO dispatcher. executeOnline adds the token and protocol headers,
 * blocks writes while offline, sends the request and turns the JSON envelope into data or an
 * ApiException. A recovery call asks resolveClientRequest about that same id and rebuilds the
 * result from the stored response, so both paths return the same payload type.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

open class StoreShipmentOnlineClient(
    tokenStore: AccessTokenStore,
    client: OkHttpClient,
    baseUrl: String,
) : RecoveryApiClient(tokenStore, client, baseUrl) {

    /**
     * With recover false the request is sent. With recover true nothing is posted; the result
     * comes only from the resolution of input.clientRequestId.
     */
    suspend fun createShipmentOnline(
        input: StoreShipmentRequest,
        recover: Boolean,
    ): StoreShipmentPayload {
        if (!recover) {
            val builder = Request.Builder()
                .url(url("/api/v1/store/shipment-records"))
                .header("X-Client-Request-ID", input.clientRequestId)
                .post(
                    json.encodeToString(StoreShipmentRequest.serializer(), input)
                        .toRequestBody(EGG_API_JSON_MEDIA_TYPE),
                )
            // Encoding and building happen on the caller's context. Only the send and decode run
            // on Dispatchers.IO.
            return withContext(Dispatchers.IO) {
                executeOnline(
                    protected = true,
                    transport = this@StoreShipmentOnlineClient,
                    builder = builder,
                    serializer = StoreShipmentPayload.serializer(),
                )
            }
        }

        // Look up the outcome of an earlier submission by its client request id.
        val resolution = resolveClientRequest(input.clientRequestId)
        // A resolution for a different id fails with IllegalArgumentException rather than being
        // used as this submission's result.
        require(resolution.requestId == input.clientRequestId)
        // PROCESSING and NOT_APPLIED pass without an operation check. Every other state must name
        // this endpoint. For example, SUCCEEDED with operation "POST
        // /api/v1/store/temporary-balances" fails here.
        require(
            resolution.state in setOf("PROCESSING", "NOT_APPLIED") ||
                resolution.operation == "POST /api/v1/store/shipment-records",
        )
        // SUCCEEDED yields data. FAILED and NOT_APPLIED throw a resolved failure. Any other state,
        // PROCESSING included, becomes a 409 CLIENT_REQUEST_PROCESSING ApiException, so the caller
        // can try again later.
        return when (resolution.state) {
            "SUCCEEDED" -> {
                // The stored status must be 2xx and the stored body non-null. The body is then
                // decoded through the same ApiEnvelope as a live response.
                require(resolution.responseStatus in 200..299)
                json.decodeFromJsonElement(
                    ApiEnvelope.serializer(StoreShipmentPayload.serializer()),
                    requireNotNull(resolution.responseBody),
                ).data
            }
            "FAILED", "NOT_APPLIED" ->
                throw CustomerQuickTaskResolvedFailure(
                    "\u539f\u51fa\u8d27\u672a\u6210\u529f\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4",
                )
            else ->
                throw ApiException(
                    "CLIENT_REQUEST_PROCESSING",
                    "\u7ed3\u679c\u5f85\u6838\u5b9e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
                    409,
                    null,
                )
        }
    }

    /**
     * Works like createShipmentOnline, but for temporary balances.
     */
    suspend fun createBalanceOnline(
        input: StoreTemporaryBalanceRequest,
        recover: Boolean,
    ): StoreTemporaryBalancePayload {
        // One path string feeds both the request URL and the operation check during recovery, so
        // the two always match.
        val path = "/api/v1/store/temporary-balances"
        if (!recover) {
            val builder = Request.Builder()
                .url(url(path))
                .header("X-Client-Request-ID", input.clientRequestId)
                .post(
                    json.encodeToString(
                        StoreTemporaryBalanceRequest.serializer(),
                        input,
                    ).toRequestBody(EGG_API_JSON_MEDIA_TYPE),
                )
            return withContext(Dispatchers.IO) {
                executeOnline(
                    protected = true,
                    transport = this@StoreShipmentOnlineClient,
                    builder = builder,
                    serializer = StoreTemporaryBalancePayload.serializer(),
                )
            }
        }
        // Look up the outcome of an earlier submission by its client request id.
        val resolution = resolveClientRequest(input.clientRequestId)
        require(resolution.requestId == input.clientRequestId)
        require(
            resolution.state in setOf("PROCESSING", "NOT_APPLIED") ||
                resolution.operation == "POST $path",
        )
        return when (resolution.state) {
            "SUCCEEDED" -> {
                require(resolution.responseStatus in 200..299)
                json.decodeFromJsonElement(
                    ApiEnvelope.serializer(StoreTemporaryBalancePayload.serializer()),
                    requireNotNull(resolution.responseBody),
                ).data
            }
            "FAILED", "NOT_APPLIED" ->
                throw CustomerQuickTaskResolvedFailure(
                    "\u539f\u6536\u652f\u672a\u6210\u529f\uff0c\u8bf7\u91cd\u65b0\u6838\u5bf9",
                )
            else ->
                throw ApiException(
                    "CLIENT_REQUEST_PROCESSING",
                    "\u6536\u652f\u7ed3\u679c\u5f85\u6838\u5b9e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
                    409,
                    null,
                )
        }
    }

    /**
     * transport supplies the token store, JSON codec, device context, optional cancellation
     * boundary, optional online recovery and the buffered sender. Every step that touches the
     * boundary, token or recovery runs only when protected is true.
     */
    private suspend fun <T> executeOnline(
        protected: Boolean,
        transport: EggApiTransport,
        builder: Request.Builder,
        serializer: KSerializer<T>,
    ): T {
        val identity = if (protected) {
            // The identity is taken from the URL path before any headers are added. It stays null
            // when unprotected or when no boundary exists, and the same value is handed to
            // rejected on failure.
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (protected) {
            // A missing token stops the call with a 401 UNAUTHORIZED before any network traffic.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "\u8bf7\u5148\u767b\u5f55", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // The send is refused only when all five conditions hold. For example, a protected POST to
        // shipment-records with recovery configured while OnlineNetworkState reports no network
        // fails with 409 ONLINE_NETWORK_REQUIRED. A path ending in /resolve would still be sent.
        if (
            protected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u6682\u65f6\u4e0d\u80fd\u63d0\u4ea4\u4e1a\u52a1",
                409,
                null,
            )
        }
        // Progress is tracked only for paths that ImageTransferProgress maps to a stage. Otherwise
        // the id stays null, and that null is what the finally block passes to end.
        val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
        val imageProgressId = if (imageStage != null) ImageTransferProgress.begin(imageStage) else null
        try {
            // With recovery configured, executeHttp receives the request, a decoder for the
            // success envelope, and a sender that falls back to the buffered read-retry transport.
            val response = if (protected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    { body ->
                        transport.json.decodeFromString(ApiEnvelope.serializer(serializer), body).data
                    },
                    { pending -> transport.executeBufferedWithReadRetry(pending) },
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                // If a 2xx body does not match the envelope, the SerializationException is wrapped
                // as ApiResponseException, keeping it apart from server-reported errors.
                return try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(serializer),
                        response.body,
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            }
            // The error body is parsed leniently. If it is unreadable, the code falls back to
            // "HTTP_" plus the status, for example HTTP_503 with the generic message, and the
            // request id comes from the response.
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                error?.error?.code ?: "HTTP_${response.code}",
                error?.error?.message ?: "\u670d\u52a1\u5668\u8fd4\u56de\u5f02\u5e38\u7ed3\u679c",
                response.code,
                error?.requestId ?: response.requestId,
                error?.error?.details?.openTaskCount,
                error?.error?.details?.paymentMethod,
                error?.error?.details?.requiredAmount,
                error?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        } catch (error: ApiException) {
            // Interlock busy or lost errors reject the payment window token, except on the lock
            // endpoint itself.
            if (
                error.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST",
                ) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protected) {
                // Every ApiException from a protected call is reported to the boundary with the
                // identity captured before sending, including the offline and unauthorized ones
                // thrown above.
                transport.cancellationBoundary?.rejected(identity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, ensureActive throws its cancellation instead, so
            // only a live caller sees ApiNetworkException.
            currentCoroutineContext().ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // Runs on every exit, whether success, thrown error or cancellation, so a begun image
            // progress entry is always ended.
            ImageTransferProgress.end(imageProgressId)
        }
    }
}
