/*
 * Sends one HTTP request and returns the data field of a successful JSON reply as a
 * UserNotificationPayload. For protected calls it first registers the path with the transport's
 * cancellation boundary, adds bearer and protocol headers, and refuses some requests while
 * offline. It then runs the request through the online recovery handler when one exists, and
 * otherwise directly with read retry. Failures surface as ApiException, ApiResponseException or
 * ApiNetworkException, and the image transfer trace begun before the call is ended on every path.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun readUserNotificationPost(
    scope: CoroutineScope,
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): UserNotificationPayload {
    // Uses the path before any headers are added; the identity is handed back to the boundary only
    // when an ApiException is caught.
    val cancellationIdentity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (isProtected) {
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val builtRequest = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Only protected, non-read requests are blocked, and only when a recovery handler exists;
    // paths ending in /resolve still go through. Blocked requests fail with status 409.
    if (isProtected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(builtRequest.method, builtRequest.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !builtRequest.url.encodedPath.endsWith("/resolve")) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null
        )
    }
    // This is null when stage gives nothing for the path, and that same value is passed to end in
    // finally.
    val imageTransferTraceId = ImageTransferProgress.stage(builtRequest.url.encodedPath)?.let(ImageTransferProgress::begin)
    return try {
        val handler = transport.onlineRecovery
        val response = if (isProtected && handler != null) {
            handler.executeHttp(builtRequest, ApiEnvelopeDecoder(transport, typeOf<UserNotificationPayload>())) { transport.executeBufferedWithReadRetry(it) }
        } else {
            transport.executeBufferedWithReadRetry(builtRequest)
        }
        if (!response.isSuccessful) {
            // An unparsable error body leaves the envelope null, so the code falls back to
            // HTTP_<status>, for example HTTP_503.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            val error = envelope?.error
            throw ApiException(
                code = error?.code ?: "HTTP_${response.code}",
                message = error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = envelope?.requestId ?: response.requestId,
                openTaskCount = error?.details?.openTaskCount,
                paymentMethod = error?.details?.paymentMethod,
                requiredAmount = error?.details?.requiredAmount,
                availableAmount = error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis
            )
        }
        try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(UserNotificationPayload.serializer()),
                response.body
            ).data
        } catch (error: SerializationException) {
            // Malformed success JSON is wrapped here, and the later catch rethrows it unchanged.
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // A lost or busy payment interlock invalidates the bound payment window, except for the lock request itself
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !builtRequest.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead, so the IOException is
        // not reported as a network failure.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTransferTraceId)
    }
}
