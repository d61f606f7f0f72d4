/*
 * Sends a request through EggApiTransport and returns the data field of the JSON envelope as T.
 * Protected calls are registered with the cancellation boundary, carry the stored bearer token and
 * payment-window binding, and are refused while offline, except reads and paths ending in
 * /resolve. Failures surface as ApiException, ApiResponseException or ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import java.io.IOException

internal suspend inline fun <reified T> EggApiTransport.postEmployeeIdentityUpload(
    builder: Request.Builder,
    protected: Boolean,
): T {
    // The builder is built here only to read the path; the identity is kept so a later
    // ApiException can be reported back to the boundary.
    val cancellationIdentity = if (protected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protected) {
        // With no stored token the call stops before any network work, with a 401 ApiException.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    if (protected && onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    // For paths with no stage, uploadToken stays null, and end is still called with it in finally.
    val uploadStage = ImageTransferProgress.stage(request.url.encodedPath)
    val uploadToken = uploadStage?.let(ImageTransferProgress::begin)
    return try {
        // The decoder lambda lets the recovery path parse the same envelope shape as the normal
        // branch.
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                { text -> json.decodeFromString<ApiEnvelope<T>>(text).data },
                { recoveryRequest -> executeBufferedWithReadRetry(recoveryRequest) },
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An unparseable error body falls back to a generic message and a code built from the
            // status, so a 503 with an HTML body gives HTTP_503.
            val error = runCatching {
                json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
            throw ApiException(
                code = error?.error?.code ?: "HTTP_${response.code}",
                message = error?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = error?.requestId ?: response.requestId,
                openTaskCount = error?.error?.details?.openTaskCount,
                paymentMethod = error?.error?.details?.paymentMethod,
                requiredAmount = error?.error?.details?.requiredAmount,
                availableAmount = error?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        try {
            json.decodeFromString<ApiEnvelope<T>>(response.body).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // The lock-acquisition path itself is excluded from the reject call.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (protected) cancellationBoundary?.rejected(cancellationIdentity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        // Response decoding failures are passed on as they are, not wrapped as network errors.
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this throws its cancellation instead of reporting a
        // network error.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(uploadToken)
    }
}
