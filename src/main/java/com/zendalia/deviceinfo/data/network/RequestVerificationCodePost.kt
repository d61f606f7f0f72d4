/*
 * Sends a verification-code request through the EggApiTransport and returns the decoded payload,
 * turning each failure into an ApiException, ApiResponseException or ApiNetworkException.
 * Protected calls register with the cancellation boundary, carry the stored bearer token and
 * payment headers, and run through online recovery when it is configured. Unprotected calls skip
 * all of that and run the buffered request directly. An image-transfer progress token may be
 * opened for the path and is always closed in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.requestVerificationCodePost(
    protected: Boolean,
    requestBuilder: Request.Builder
): VerificationCodePayload {
    // The boundary token comes from a throwaway build taken before any header is added; it is
    // handed back only when an ApiException ends the call.
    val cancellationToken = if (protected) {
        cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // With no stored token the call stops with a 401 before anything is sent.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        requestBuilder.header("Authorization", "Bearer $token")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    requestBuilder.attachSupportDeviceContext(deviceContextProvider)
    val request = requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Offline protected writes fail early with 409, while business reads and paths ending in
    // "/resolve" still go out.
    if (protected && onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    val requestPath = request.url.encodedPath
    // When stage gives null for a path, no token is begun and end later receives null.
    val transferToken = ImageTransferProgress.stage(requestPath)?.let { ImageTransferProgress.begin(it) }
    try {
        val recovery = onlineRecovery
        val response = if (protected && recovery != null) {
            recovery.executeHttp(request, ApiEnvelopeDecoder(this@requestVerificationCodePost, typeOf<VerificationCodePayload>())) { recoveryRequest -> executeBufferedWithReadRetry(recoveryRequest) }
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            val envelope = try {
                // A 2xx body that fails to decode becomes ApiResponseException, not ApiException.
                json.decodeFromString(ApiEnvelope.serializer(VerificationCodePayload.serializer()), response.body)
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
            return envelope.data
        } else {
            val errorEnvelope = runCatching {
                json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            // Each field falls back on its own; for example, an unparseable 503 body gives code
            // "HTTP_503" and the response's request id.
            throw ApiException(errorEnvelope?.error?.code ?: "HTTP_${response.code}", errorEnvelope?.error?.message ?: "服务器返回异常结果", response.code, errorEnvelope?.requestId ?: response.requestId, errorEnvelope?.error?.details?.openTaskCount, errorEnvelope?.error?.details?.paymentMethod, errorEnvelope?.error?.details?.requiredAmount, errorEnvelope?.error?.details?.availableAmount, response.retryAfterMillis)
        }
    } catch (exception: ApiException) {
        // A busy or lost payment interlock invalidates the bound payment window token.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !requestPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        // Decoding and network errors never reach the boundary.
        if (protected) cancellationBoundary?.rejected(cancellationToken, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, cancellation is rethrown here instead of being wrapped
        // as a network error.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
