/*
 * Sends a store pending-collection deposit deduction request and returns the decoded mutation
 * result. On protected store paths it first records a cancellation identity, then adds the stored
 * bearer token and payment-interlock headers, and blocks non-read writes while offline. The
 * request runs through online recovery when it is configured, otherwise through buffered execution
 * with read retry. Failures surface as ApiException, ApiResponseException or ApiNetworkException,
 * and the upload progress entry is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun EggApiTransport.postDeductStorePendingCollectionDeposit(
    isProtectedStorePath: Boolean,
    httpRequest: Request.Builder
): StorePendingCollectionMutationResponse {
    // The identity is taken from the URL path before any headers are added; on unprotected paths
    // it stays null and the later rejected call is skipped.
    val cancellationIdentity: CancellationNetworkIdentity? = if (isProtectedStorePath) cancellationBoundary?.beforeRequest(httpRequest.build().url.encodedPath) else null
    if (isProtectedStorePath) {
        // A missing token fails with 401 before any network call; this is outside the try, so the
        // cancellation boundary is not told.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        httpRequest.header("Authorization", "Bearer $token")
        httpRequest.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(httpRequest)
    }
    attachSupportDeviceContext(httpRequest, deviceContextProvider)
    val request = httpRequest
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Paths ending in /resolve are exempt from the offline block, and it applies only when online
    // recovery exists.
    if (isProtectedStorePath && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    val uploadStage = ImageTransferProgress.stage(request.url.encodedPath)
    // uploadId is null when the path has no transfer stage; the finally block ends it either way.
    val uploadId = uploadStage?.let(ImageTransferProgress::begin)
    return try {
        // Protected requests go through online recovery when it is configured.
        val response = if (isProtectedStorePath && onlineRecovery != null) onlineRecovery!!.executeHttp(request, { body -> json.decodeFromString<ApiEnvelope<StorePendingCollectionMutationResponse>>(body).data }, { outgoing -> executeBufferedWithReadRetry(outgoing) }) else executeBufferedWithReadRetry(request)
        if (!response.isSuccessful) {
            val error = runCatching { json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
            // The error envelope's fields win; if the body won't decode, the code falls back to
            // HTTP_ plus the status, e.g. HTTP_503.
            throw ApiException(error?.error?.code ?: "HTTP_${response.code}", error?.error?.message ?: "服务器返回异常结果", response.code, error?.requestId ?: response.requestId, error?.error?.details?.openTaskCount, error?.error?.details?.paymentMethod, error?.error?.details?.requiredAmount, error?.error?.details?.availableAmount, response.retryAfterMillis)
        }
        try {
            json.decodeFromString<ApiEnvelope<StorePendingCollectionMutationResponse>>(response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // The lock-acquiring path itself does not reject the payment window token.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (isProtectedStorePath) cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // A cancelled coroutine rethrows its cancellation here instead of being reported as a
        // network error.
        kotlin.coroutines.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(uploadId)
    }
}
