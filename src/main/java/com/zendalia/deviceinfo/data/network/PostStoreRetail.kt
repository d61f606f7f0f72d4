/*
 * Sends a caller-built store-retail request and returns the decoded payload, turning failures into
 * API, response or network exceptions. For protected calls it notifies the cancellation boundary,
 * requires a stored token, adds bearer and interlock headers, and runs the request through online
 * recovery when present. A non-success response is parsed as an error envelope. Interlock errors
 * reject the payment window token, and the boundary hears of every API rejection. Any
 * image-transfer progress begun is always ended in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.postStoreRetail(
    protected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreRetailPayload {
    // Stays null when unprotected or without a boundary; it is handed back to rejected() so the
    // boundary can match the failure.
    var completion: CancellationNetworkIdentity? = null
    if (protected) {
        completion = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (protected) {
        // A missing token throws outside the try below, so no rejected() notice is sent for it.
        val token = transport.tokenStore.load()
        if (token == null) {
            throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
        }
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Fails fast with 409 only for protected non-read calls while offline with recovery
    // configured; paths ending in "/resolve" still go out.
    if (protected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    // Null when the path has no transfer stage; end() is still called with it.
    val progress = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        return try {
            val apiResponse = if (protected) {
                val re = transport.onlineRecovery
                // Recovery receives the request, a payload decoder and an executor it can use for
                // retried requests.
                if (re != null) re.executeHttp(
                    request,
                    { body -> transport.json.decodeFromString<ApiEnvelope<StoreRetailPayload>>(body).data },
                    { retried -> transport.executeBufferedWithReadRetry(retried) },
                )
                else transport.executeBufferedWithReadRetry(request)
            }
            else transport.executeBufferedWithReadRetry(request)
            if (!apiResponse.isSuccessful) {
                // If the body is no error envelope, status 503 yields code "HTTP_503" and the
                // response's own request id.
                val envelope = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(apiResponse.body) }.getOrNull()
                throw ApiException(
                    code = envelope?.error?.code ?: "HTTP_${apiResponse.code}",
                    message = envelope?.error?.message ?: "服务器返回异常结果",
                    statusCode = apiResponse.code,
                    requestId = envelope?.requestId ?: apiResponse.requestId,
                    openTaskCount = envelope?.error?.details?.openTaskCount,
                    paymentMethod = envelope?.error?.details?.paymentMethod,
                    requiredAmount = envelope?.error?.details?.requiredAmount,
                    availableAmount = envelope?.error?.details?.availableAmount,
                    retryAfterMillis = apiResponse.retryAfterMillis,
                )
            }
            try {
                transport.json.decodeFromString<ApiEnvelope<StoreRetailPayload>>(apiResponse.body).data
            } catch (error: SerializationException) {
                // Wrapped so the catch below rethrows it rather than treating it as a network
                // failure.
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // The lock-acquiring path itself is excluded from rejecting the token.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) PaymentWindowToken.reject()
            if (protected) {
                transport.cancellationBoundary?.rejected(completion, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            // Rethrown as-is so it is not wrapped as a network failure below.
            throw error
        } catch (error: IOException) {
            // Throws if the coroutine was cancelled, so cancellation is not reported as a network
            // error.
            coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        }
    } finally {
        ImageTransferProgress.end(progress)
    }
}
