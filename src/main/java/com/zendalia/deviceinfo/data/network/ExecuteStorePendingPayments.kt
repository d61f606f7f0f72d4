/*
 * Sends one store pending-payment request through EggApiTransport and returns the decoded payload
 * list. Protected calls first record a cancellation identity, require a stored token and bind the
 * payment window token. Offline business writes are refused before anything is sent. Failures are
 * mapped: HTTP errors become ApiException, bad JSON becomes ApiResponseException and I/O errors
 * become ApiNetworkException. Image progress tracking is ended on every exit.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend inline fun EggApiTransport.executeStorePendingPayments(
    isProtectedApi: Boolean,
    builder: Request.Builder,
): StorePendingPaymentListPayload {
    // The path is taken from a throwaway build before headers are added, and the identity is
    // handed to rejected() if this call fails.
    val cancellationIdentity = if (isProtectedApi) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else null
    if (isProtectedApi) {
        // A missing token stops the call with a 401 ApiException before any network work.
        val token = tokenStore.load() ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
        builder.header("Authorization", "Bearer $token")
            .header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()

    // Only protected, non-read requests are blocked while offline, and paths ending in /resolve
    // still go through.
    if (isProtectedApi && onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(code = "ONLINE_NETWORK_REQUIRED", message = "网络不可用，暂时不能提交业务", statusCode = 409, requestId = null)
    }
    val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
    val progressToken = progressStage?.let(ImageTransferProgress::begin)
    try {
        // When online recovery is present, protected requests run through it with a payload
        // decoder and a retrying executor; otherwise one buffered call with read retry is made.
        val response = if (isProtectedApi && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                { body -> json.decodeFromString<ApiEnvelope<StorePendingPaymentListPayload>>(body).data },
                { retryRequest -> executeBufferedWithReadRetry(retryRequest) },
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
        // Error bodies that fail to decode fall back to HTTP_<code>, a generic message and the
        // response's own request id.
        val envelope = runCatching {
            json.decodeFromString<ApiErrorEnvelope>(response.body)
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
            retryAfterMillis = response.retryAfterMillis
        )
    }
        try {
            return json.decodeFromString<ApiEnvelope<StorePendingPaymentListPayload>>(response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Interlock busy or lost errors reject the payment window token, except on the lock
        // endpoint itself.
        if (error.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST"
            ) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtectedApi) {
            cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws the cancellation instead of reporting a
        // network error.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(error)
    } finally {
        // progressToken is null when stage() found no stage for the path.
        ImageTransferProgress.end(progressToken)
    }
}
