/*
 * Sends one API request and decodes its JSON envelope into a support-session payload. For
 * protected calls it adds the stored bearer token and the payment-window binding, and it refuses
 * writes while offline. It routes the request through the recovery layer when one exists. Failures
 * become ApiException, ApiResponseException or ApiNetworkException, and image-transfer progress
 * always ends.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend inline fun EggApiTransport.openSessionSupportExchange(
    scope: CoroutineScope,
    isProtected: Boolean,
    builder: Request.Builder
): SupportSessionPayload {
    // The cancellation ticket is taken from the builder's path before headers are added, and it is
    // handed back to the boundary only on an ApiException.
    val cancellationTicket = if (isProtected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (isProtected) {
        // A missing token fails with status 401 before any network or transfer tracking starts.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder.header("Accept", "application/json").header("X-Employee-Access-Protocol", "1").header("Cache-Control", "no-store").build()
    // Only protected non-read requests are blocked while offline, and paths ending in "/resolve"
    // still go out.
    if (isProtected && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // transferReference is null when the path has no transfer stage, and end in the finally block
    // receives that value either way.
    val transferReference = transferStage?.let(ImageTransferProgress::begin)
    return try {
        // The recovery layer checks that a body decodes as a session envelope before accepting it.
        val response = if (isProtected && onlineRecovery != null) onlineRecovery!!.executeHttp(request, { json.decodeFromString(ApiEnvelope.serializer(SupportSessionPayload.serializer()), it).data }, { executeBufferedWithReadRetry(it) }) else executeBufferedWithReadRetry(request)
        if (response.isSuccessful) {
            try {
                json.decodeFromString(ApiEnvelope.serializer(SupportSessionPayload.serializer()), response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } else {
            // When the error body is not JSON, the code falls back to "HTTP_<status>", for example
            // "HTTP_502".
            val envelope = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
            throw ApiException(envelope?.error?.code ?: "HTTP_${response.code}", envelope?.error?.message ?: "服务器返回异常结果", response.code, envelope?.requestId ?: response.requestId, envelope?.error?.details?.openTaskCount, envelope?.error?.details?.paymentMethod, envelope?.error?.details?.requiredAmount, envelope?.error?.details?.availableAmount, response.retryAfterMillis)
        }
    } catch (error: ApiException) {
        // Interlock errors discard the payment window token, except on the lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (isProtected) cancellationBoundary?.rejected(cancellationTicket, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // Checking the scope first lets a cancellation surface instead of being reported as a
        // network error.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferReference)
    }
}
