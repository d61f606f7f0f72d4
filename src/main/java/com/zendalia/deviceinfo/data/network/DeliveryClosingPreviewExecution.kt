/*
 * Sends one delivery-closing preview request through the shared transport and returns the decoded
 * payload, or throws a typed API, response or network exception. Protected calls first register
 * with the cancellation boundary and add the bearer token and payment-window headers. Every call
 * then gets device context and fixed headers before the request is built. Protected non-read
 * requests are refused while offline unless the path ends in "/resolve". Image transfer progress
 * is ended in finally on every outcome.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal suspend fun executeDeliveryClosingPreview(
    scope: CoroutineScope,
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
) = coroutineScope {
    // The identity is taken from the URL path before any headers are added, and is handed back to
    // the boundary when an API failure occurs. It is null when the call is unprotected or there is
    // no boundary.
    val identity = if (isProtected)
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    else null
    if (isProtected) {
        // A missing token fails with 401 UNAUTHORIZED before anything is sent.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    if (isProtected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferHandle = transferStage?.let(ImageTransferProgress::begin)
    try {
        // When online recovery is configured, the buffered read-retrying execution runs inside
        // recovery's executeHttp, with a stage listener.
        val raw = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<DeliveryClosingPreviewPayload>())) {
                transport.executeBufferedWithReadRetry(it)
            }
        } else transport.executeBufferedWithReadRetry(request)
        if (!raw.isSuccessful) {
            // If the body is not a valid error envelope, the code falls back to HTTP_<status> and
            // the raw request id. For example, a 503 response gives the code "HTTP_503".
            val envelope = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(raw.body) }.getOrNull()
            throw ApiException(
                envelope?.error?.code ?: "HTTP_${raw.code}",
                envelope?.error?.message ?: "服务器返回异常结果",
                raw.code,
                envelope?.requestId ?: raw.requestId,
                envelope?.error?.details?.openTaskCount,
                envelope?.error?.details?.paymentMethod,
                envelope?.error?.details?.requiredAmount,
                envelope?.error?.details?.availableAmount,
                raw.retryAfterMillis
            )
        }
        // A success body that fails to decode is wrapped so callers can tell a malformed payload
        // from an HTTP error.
        return@coroutineScope try {
            transport.json.decodeFromString(ApiEnvelope.serializer(DeliveryClosingPreviewPayload.serializer()), raw.body).data
        } catch (failure: SerializationException) {
            throw ApiResponseException(failure)
        }
    } catch (failure: ApiException) {
        // A busy or lost interlock invalidates the payment window token, except on the lock
        // endpoint itself.
        if (failure.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        if (isProtected) transport.cancellationBoundary?.rejected(identity, failure)
        throw failure
    } catch (failure: ApiResponseException) {
        // Decoding failures pass through without being treated as network errors.
        throw failure
    } catch (failure: IOException) {
        // If the scope was cancelled, this throws cancellation rather than reporting a network
        // error.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(failure)
    } finally {
        ImageTransferProgress.end(transferHandle)
    }
}
