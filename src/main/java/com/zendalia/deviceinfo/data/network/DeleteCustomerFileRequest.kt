/*
 * Sends a prepared HTTP call that expects a store-file payload, and returns that payload or throws
 * an API, response or network error. Protected calls first register with the cancellation
 * boundary, add the bearer token and bind the payment window. They are also refused while offline
 * unless they only read. Execution goes through online recovery when it exists and the call is
 * protected, and through buffered read-retry otherwise. Failures are reported back to the payment
 * window and the boundary.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.deleteCustomerFileRequest(
    request: Request.Builder,
    protectedAccess: Boolean
): StoreFilePayload {
    // This is null when no boundary is set or the call is unprotected, and the same value is
    // handed back to the boundary on rejection.
    val cancellation = cancellationBoundary?.let { boundary ->
        if (protectedAccess) {
            // A request is built here only to read its path, while the builder keeps collecting
            // headers afterwards.
            boundary.beforeRequest(request.build().url.encodedPath)
        } else {
            null
        }
    }
    if (protectedAccess) {
        // A missing token fails before any network work with a 401 UNAUTHORIZED error.
        val accessToken = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        request.header("Authorization", "Bearer $accessToken")
        request.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(request)
    }
    attachSupportDeviceContext(request, deviceContextProvider)
    val preparedRequest = request.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Only protected, non-read calls are blocked while offline, paths ending in /resolve still go
    // through, and nothing is blocked when online recovery is absent.
    if (
        protectedAccess &&
        onlineRecovery != null &&
        !isBusinessReadRequest(preparedRequest.method, preparedRequest.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !preparedRequest.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(preparedRequest.url.encodedPath)
    // This is null when the path has no image stage, and end in finally still receives that value.
    val imageTransferId = imageStage?.let(ImageTransferProgress::begin)
    try {
        try {
            val raw = if (protectedAccess && onlineRecovery != null) {
                onlineRecovery!!.executeHttp(
                    preparedRequest,
                    { json.decodeFromString(ApiEnvelope.serializer(StoreFilePayload.serializer()), it).data },
                    { executeBufferedWithReadRetry(it) }
                )
            } else {
                executeBufferedWithReadRetry(preparedRequest)
            }
            if (!raw.isSuccessful) {
                // An unparseable error body is ignored, so a 503 with a plain-text body becomes
                // code HTTP_503 with the generic message and the raw request id.
                val envelope = runCatching {
                    json.decodeFromString(ApiErrorEnvelope.serializer(), raw.body)
                }.getOrNull()
                throw ApiException(
                    code = envelope?.error?.code ?: "HTTP_${raw.code}",
                    message = envelope?.error?.message ?: "服务器返回异常结果",
                    statusCode = raw.code,
                    requestId = envelope?.requestId ?: raw.requestId,
                    openTaskCount = envelope?.error?.details?.openTaskCount,
                    paymentMethod = envelope?.error?.details?.paymentMethod,
                    requiredAmount = envelope?.error?.details?.requiredAmount,
                    availableAmount = envelope?.error?.details?.availableAmount,
                    retryAfterMillis = raw.retryAfterMillis
                )
            }
            return try {
                json.decodeFromString(ApiEnvelope.serializer(StoreFilePayload.serializer()), raw.body).data
            } catch (cause: SerializationException) {
                // Wrapping keeps a malformed success body apart from HTTP errors, and the outer
                // catch rethrows it unchanged.
                throw ApiResponseException(cause)
            }
        } catch (exception: ApiException) {
            // A busy or lost payment interlock invalidates the payment window, except on the lock request itself.
            if (
                exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !preparedRequest.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            // The boundary gets back the value from beforeRequest before the error is rethrown.
            if (protectedAccess) cancellationBoundary?.rejected(cancellation, exception)
            throw exception
        }
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (cause: IOException) {
        // A cancelled coroutine surfaces as cancellation rather than as a network error.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(cause)
    } finally {
        ImageTransferProgress.end(imageTransferId)
    }
}
