/*
 * Sends a store-popup request and decodes the StorePopupMessagePayload from the JSON envelope in
 * the response. For authenticated calls it asks the cancellation boundary for an authorization,
 * then adds the bearer token and interlock headers. When online recovery is present, the call goes
 * through it, with storePopupExecuteCall running each attempt; otherwise the buffered read-retry
 * call runs directly. A response that is not successful becomes an ApiException built from the
 * error envelope, falling back to the HTTP status. On failure, interlock errors reject the payment
 * window token and the boundary is told, and image transfer progress is always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun storePopupPostBlock(
    requiresAuth: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StorePopupMessagePayload {
    // This is only consulted when requiresAuth is true, and its result is handed back to
    // rejected() if the call later fails with an ApiException.
    val authorization =
        transport.cancellationBoundary?.takeIf { requiresAuth }?.beforeRequest(
            builder.build().url.encodedPath,
        )
    if (requiresAuth) {
        // A missing token throws status 401 before any network work, though beforeRequest has
        // already run by this point.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    val request = builder.build()
    val requestPath = request.url.encodedPath
    // Business writes need the network when online recovery is active; "/resolve" calls are exempt.
    if (requiresAuth && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, requestPath) &&
        !OnlineNetworkState.available.value &&
        !requestPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // The token is null when the path has no transfer stage, and end() in the finally block
    // receives it either way.
    val progressToken = ImageTransferProgress.stage(requestPath)?.let { ImageTransferProgress.begin(it) }
    try {
        // Recovery gets storePopupExecuteCall for each attempt, so repeated requests use the same
        // buffered read-retry call as the direct path.
        val response = if (requiresAuth && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StorePopupMessagePayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            // For example, a 500 response whose body is not an error envelope yields the code
            // "HTTP_500" and the response's own request id.
            val code = envelope?.error?.code ?: "HTTP_${response.code}"
            val msg = envelope?.error?.message ?: "服务器返回异常结果"
            val requestId = envelope?.requestId ?: response.requestId
            val openTaskCount = envelope?.error?.details?.openTaskCount
            val paymentMethod = envelope?.error?.details?.paymentMethod
            val requiredAmount = envelope?.error?.details?.requiredAmount
            val availableAmount = envelope?.error?.details?.availableAmount
            throw ApiException(
                code,
                msg,
                response.code,
                requestId,
                openTaskCount,
                paymentMethod,
                requiredAmount,
                availableAmount,
                response.retryAfterMillis,
            )
        }
        // Only the data field is returned; a shape mismatch becomes an ApiResponseException, which
        // the catch below rethrows unchanged.
        return try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(StorePopupMessagePayload.serializer()),
                response.body,
            ).data
        } catch (cause: SerializationException) {
            throw ApiResponseException(cause)
        }
    } catch (error: ApiException) {
        // Interlock errors from any path other than the lock endpoint itself reject the payment
        // window token.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        // Only ApiExceptions raised inside the try reach here; the 401 and offline checks above
        // throw before it.
        if (requiresAuth) transport.cancellationBoundary?.rejected(authorization, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws a CancellationException, so cancellation is
        // not reported as a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
