/*
 * Sends a customer purchase-history request and returns the `data` field of its JSON envelope.
 * Protected calls are first registered with the cancellation boundary, then need a stored token
 * and a bound payment window, and may be routed through `onlineRecovery`. Unprotected calls go
 * straight to buffered execution with read retry. A failed HTTP response becomes an `ApiException`
 * built from the server's error envelope. Failed I/O becomes an `ApiNetworkException`, and the
 * image-transfer ticket is always closed.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun EggApiTransport.customerPurchaseHistoryExecute(
    isProtected: Boolean,
    httpBuilder: Request.Builder,
): CustomerPurchaseHistoryPayload {
    // Protected requests are registered with the cancellation boundary before any token or transport work.
    val cancellationSnapshot = if (isProtected) {
        // A request is built here only to read its path; the returned snapshot is handed back to
        // `rejected` if the call fails.
        cancellationBoundary?.beforeRequest(httpBuilder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // This throw comes before the `try` block, so none of the handlers below see a missing
        // token.
        val token = tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        httpBuilder.header("Authorization", "Bearer $token")
        httpBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(httpBuilder)
    }
    attachSupportDeviceContext(httpBuilder, deviceContextProvider)
    httpBuilder.header("Accept", "application/json")
    httpBuilder.header("X-Employee-Access-Protocol", "1")
    // Responses must not be cached.
    httpBuilder.header("Cache-Control", "no-store")
    val httpRequest = httpBuilder.build()

    // Business submissions need a current network signal; reads and resolve requests are exempt.
    if (
        isProtected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath) &&
        OnlineNetworkState.available.value != true &&
        !httpRequest.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // `stage` may return null for paths with no image stage, and that null ticket is still passed
    // to `end`.
    val imageTraceTicket = ImageTransferProgress.stage(httpRequest.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && onlineRecovery != null) {
            // Recovery gets both a decoder and a send function, so it can resend the request and
            // check the result.
            onlineRecovery!!.executeHttp(
                httpRequest,
                { body -> json.decodeFromString<ApiEnvelope<CustomerPurchaseHistoryPayload>>(body).data },
                { sendRequest -> executeBufferedWithReadRetry(sendRequest) },
            )
        } else {
            executeBufferedWithReadRetry(httpRequest)
        }
        if (response.isSuccessful) {
            // Decode failures are wrapped so the `ApiResponseException` handler rethrows them
            // unchanged.
            val payload = try {
                json.decodeFromString<ApiEnvelope<CustomerPurchaseHistoryPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
            return payload
        }
        // An unreadable error body is tolerated; for example, a 503 with no envelope yields code
        // "HTTP_503" and the generic message.
        val envelope = runCatching {
            json.decodeFromString<ApiErrorEnvelope>(response.body)
        }.getOrNull()
        val error = envelope?.error
        throw ApiException(
            error?.code ?: "HTTP_${response.code}",
            error?.message ?: "服务器返回异常结果",
            response.code,
            envelope?.requestId ?: response.requestId,
            error?.details?.openTaskCount,
            error?.details?.paymentMethod,
            error?.details?.requiredAmount,
            error?.details?.availableAmount,
            response.retryAfterMillis,
        )
    } catch (error: ApiException) {
        // Payment interlock conflicts invalidate the current payment window.
        if (
            error.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST",
            ) && !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            // The lock endpoint itself is excluded, so its own conflicts do not reject the window.
            PaymentWindowToken.reject()
        }
        if (isProtected) cancellationBoundary?.rejected(cancellationSnapshot, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of reporting a network
        // error.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTraceTicket)
    }
}
