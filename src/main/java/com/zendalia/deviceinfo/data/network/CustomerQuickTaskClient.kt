/*
 * Fetches one page of quick matches over the shared transport. Authenticated calls first register
 * with the cancellation boundary, then get the bearer token and payment-window headers, and all
 * calls get device context and fixed headers. Authenticated calls go through the online recovery
 * executor when one exists, and others use the buffered read-retry path. A success decodes an
 * envelope into QuickMatchPage, and a failure becomes ApiException, ApiResponseException or
 * ApiNetworkException. Image transfer progress is ended on every path.
 *
 * Wraps the customer quick-match, quick-create and quick-task endpoints on top of the inherited
 * execute, url, json and resolveClientRequest helpers. Lookups and confirmations are plain
 * requests whose decoded result execute returns. The two write calls send the caller's
 * clientRequestId as X-Client-Request-ID. A later recovery pass looks up that same ID with
 * resolveClientRequest and turns the server's recorded outcome into a result or a specific
 * exception, so recovery must reuse the exact input of the original call.
 
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

open class CustomerQuickTaskClient(
    tokenStore: AccessTokenStore,
    client: OkHttpClient,
    baseUrl: String
) : CustomerFilePreuploadClient(tokenStore, client, baseUrl) {
    /**
     * Cursor-paged name search. All three parameters are always sent, and addQueryParameter
     * percent-encodes them, so names with spaces or Chinese text arrive intact.
     */
    suspend fun quickMatches(type: String, name: String, cursor: String): QuickMatchPage =
        execute(
            Request.Builder()
                .url(
                    "${url("/api/v1/store/customers/quick-matches")}"
                        .toHttpUrl()
                        .newBuilder()
                        .addQueryParameter("customerType", type)
                        .addQueryParameter("name", name)
                        .addQueryParameter("cursor", cursor)
                        .build()
                )
                .get()
        )

    /**
     * Coordinates go through Double.toString, so 31.2304 is sent as "31.2304".
     */
    suspend fun nearbyQuickMatches(
        type: String,
        latitude: Double,
        longitude: Double
    ): QuickMatchPage = execute(
        Request.Builder()
            .url(
                "${url("/api/v1/store/customers/quick-matches")}"
                    .toHttpUrl()
                    .newBuilder()
                    .addQueryParameter("customerType", type)
                    .addQueryParameter("mode", "nearby")
                    .addQueryParameter("latitude", latitude.toString())
                    .addQueryParameter("longitude", longitude.toString())
                    .build()
            )
            .get()
    )

    /**
     * With recover false this only posts the input. With recover true nothing is posted, and the
     * outcome of the earlier request with the same clientRequestId is resolved instead.
     */
    suspend fun createQuick(input: QuickCreateInput, recover: Boolean): QuickCreateReceipt {
        if (!recover) return execute(
            Request.Builder()
                .url(url("/api/v1/store/customers/quick-create"))
                .header("X-Client-Request-ID", input.clientRequestId)
                .post(json.encodeToString(QuickCreateInput.serializer(), input).toRequestBody(EGG_API_JSON_MEDIA_TYPE))
        )
        val resolution = resolveClientRequest(input.clientRequestId)
        // A resolution for a different ID fails here with IllegalArgumentException rather than
        // being trusted.
        require(resolution.requestId == input.clientRequestId)
        // The operation check is skipped only for PROCESSING and NOT_APPLIED. Every other state
        // must name quick-create, so a recorded outcome of some other endpoint is rejected.
        require(resolution.state in setOf("PROCESSING", "NOT_APPLIED") || resolution.operation == "POST /api/v1/store/customers/quick-create")
        // PROCESSING and any unrecognised state both become a 409 ApiException, which tells the
        // caller to retry later. FAILED surfaces the server's error.message when the stored body
        // has one. Otherwise FAILED and NOT_APPLIED use a fixed message.
        return when (resolution.state) {
            "PROCESSING" -> throw ApiException("CLIENT_REQUEST_PROCESSING", "正在核实，请稍后重试", 409, null)
            "FAILED" -> throw CustomerQuickTaskResolvedFailure(
                resolution.responseBody?.jsonObject?.get("error")?.jsonObject?.get("message")?.jsonPrimitive?.content
                    ?: "新增失败，请重新确认"
            )
            "NOT_APPLIED" -> throw CustomerQuickTaskResolvedFailure("原操作未执行，请重新确认")
            "SUCCEEDED" -> {
                // A recorded success must carry a 2xx status: 201 passes, while 409 throws
                // IllegalArgumentException.
                require(resolution.responseStatus in 200..299)
                // The stored body is the full API envelope, so only its data field is returned.
                json.decodeFromJsonElement(
                    ApiEnvelope.serializer(QuickCreateReceipt.serializer()),
                    requireNotNull(resolution.responseBody)
                ).data
            }
            else -> throw ApiException("CLIENT_REQUEST_PROCESSING", "正在核实，请稍后重试", 409, null)
        }
    }

    suspend fun customerQuickTaskContext(type: String, name: String): CustomerQuickTaskContext = execute(
        Request.Builder()
            .url(
                "${url("/api/v1/store/customers/quick-task-context")}"
                    .toHttpUrl()
                    .newBuilder()
                    .addQueryParameter("customerType", type)
                    .addQueryParameter("name", name)
                    .build()
            )
            .get()
    )

    /**
     * customerId is interpolated into the path as given, without encoding.
     */
    suspend fun confirmCustomerQuickTask(customerId: String, input: CustomerQuickTaskRequest): CustomerQuickTaskContext =
        execute(
            Request.Builder()
                .url(url("/api/v1/store/customers/$customerId/quick-task"))
                .header("X-Client-Request-ID", input.clientRequestId)
                .post(
                    json.encodeToString(CustomerQuickTaskRequest.serializer(), input)
                        .toRequestBody(EGG_API_JSON_MEDIA_TYPE)
                )
        )

    /**
     * This is the recovery counterpart of confirmCustomerQuickTask and posts nothing itself. It
     * has no explicit PROCESSING case; that state falls through to the 409 branch.
     */
    suspend fun resolveCustomerQuickTask(
        customerId: String,
        input: CustomerQuickTaskRequest
    ): CustomerQuickTaskContext {
        val resolution = resolveClientRequest(input.clientRequestId)
        require(resolution.requestId == input.clientRequestId)
        // Because the expected operation embeds customerId, a resolution recorded for another
        // customer's quick task is rejected.
        require(
            resolution.state in setOf("PROCESSING", "NOT_APPLIED") ||
                resolution.operation == "POST /api/v1/store/customers/$customerId/quick-task"
        )
        return when (resolution.state) {
            "NOT_APPLIED" -> throw CustomerQuickTaskResolvedFailure("原操作已确认未执行，请重新确认")
            "FAILED" -> {
                // Unlike createQuick, a FAILED record here must also carry a 4xx or 5xx status, or
                // it throws IllegalArgumentException.
                require(resolution.responseStatus in 400..599)
                throw CustomerQuickTaskResolvedFailure(
                    resolution.responseBody
                        ?.jsonObject
                        ?.get("error")
                        ?.jsonObject
                        ?.get("message")
                        ?.jsonPrimitive
                        ?.content
                        ?: "原操作已确认失败，请重新确认"
                )
            }
            "SUCCEEDED" -> {
                require(resolution.responseStatus in 200..299)
                return json.decodeFromJsonElement(
                    ApiEnvelope.serializer(CustomerQuickTaskContext.serializer()),
                    requireNotNull(resolution.responseBody)
                ).data
            }
            else -> throw ApiException(
                code = "CLIENT_REQUEST_PROCESSING",
                message = "原操作结果尚待确认，请稍后重试",
                statusCode = 409,
                requestId = null
            )
        }
    }

    suspend fun nearbyQuickMatches(
        scope: CoroutineScope,
        transport: EggApiTransport,
        authenticated: Boolean,
        builder: Request.Builder,
    ): QuickMatchPage {
        // The identity is taken from the request path before any headers are added, so the same
        // value can be passed to rejected() on failure; unauthenticated calls keep null.
        val cancellationIdentity = if (authenticated) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (authenticated) {
            // A missing token fails with a 401 before anything is sent.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // The check applies only to authenticated calls with a recovery executor, skips read
        // requests and paths ending in /resolve, and throws a 409 while the online flag is false.
        if (
            authenticated &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val progressStage = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            val response = if (authenticated && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<QuickCreateReceipt>()),
                ) { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                return try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(QuickMatchPage.serializer()), response.body
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            }
            // An unreadable error body gives null, so the code falls back to "HTTP_" plus the
            // status, such as HTTP_502, and to the response's own request id.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            val apiError = envelope?.error
            throw ApiException(
                apiError?.code ?: "HTTP_${response.code}",
                apiError?.message ?: "服务器返回异常结果",
                response.code,
                envelope?.requestId ?: response.requestId,
                apiError?.details?.openTaskCount,
                apiError?.details?.paymentMethod,
                apiError?.details?.requiredAmount,
                apiError?.details?.availableAmount,
                response.retryAfterMillis,
            )
        } catch (error: ApiException) {
            // A busy or lost interlock code drops the payment window token, except when the
            // failing call is the lock request itself.
            if (
                setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(error.code) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (authenticated) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            // Response errors pass through without being wrapped as network errors.
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this rethrows the cancellation, so a cancelled call is
            // not reported as a network error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progressStage)
        }
    }
}
