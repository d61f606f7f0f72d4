/*
 * Sends a today-daily-price request and returns the decoded payload, turning failures into
 * ApiException, ApiResponseException or ApiNetworkException. Protected calls first register with
 * the cancellation boundary and add the bearer token and payment-window binding, then go through
 * onlineRecovery when it exists. Otherwise the buffered read-retry call runs directly. An
 * image-transfer stage, if the path has one, is begun before the call and always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.executeTodayDailyPrice(isProtected: Boolean, builder: Request.Builder): TodayDailyPricePayload {
    var cancellationIdentity: CancellationNetworkIdentity? = null
    // The identity is taken from the path before headers are added, so a later rejection can be
    // reported against this same request.
    if (isProtected) cancellationIdentity = cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    if (isProtected) {
        // A missing token fails with 401 before any network call is made.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    val req = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // When recovery is configured, protected non-read calls are refused with 409 while offline,
    // except paths ending in /resolve.
    if (isProtected && onlineRecovery != null && !isBusinessReadRequest(req.method, req.url.encodedPath) && !OnlineNetworkState.available.value && !req.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val stageName = ImageTransferProgress.stage(req.url.encodedPath)
    val stage = stageName?.let { ImageTransferProgress.begin(it) }
    try {
        // onlineRecovery is used only for protected calls, and a null from it falls back to the
        // direct buffered call.
        val response = onlineRecovery?.takeIf { isProtected }?.executeHttp(
            req,
            // Validates that a recovered response body can be parsed
            { body -> json.decodeFromString<ApiEnvelope<TodayDailyPricePayload>>(body).data },
            { retryRequest -> executeBufferedWithReadRetry(retryRequest) },
        ) ?: executeBufferedWithReadRetry(req)
        if (!response.isSuccessful) {
            // A body that is not an error envelope gives null, so the code falls back to
            // HTTP_<status> and response.requestId.
            val envelope = runCatching { json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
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
        try {
            return json.decodeFromString<ApiEnvelope<TodayDailyPricePayload>>(response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        val path = req.url.encodedPath
        // The payment window is dropped on interlock busy or lost, except when the failing call is
        // the lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !path.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (isProtected) cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // Rethrows cancellation if the coroutine was cancelled, so a cancelled call is not
        // reported as a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(stage)
    }
}
