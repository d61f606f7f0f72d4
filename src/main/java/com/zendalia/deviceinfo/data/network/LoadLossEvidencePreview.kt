/*
 * Fetches a loss-evidence preview and returns the decoded result, or throws a typed exception.
 * Protected calls register the path with the cancellation boundary, add the stored bearer token
 * and payment-window binding, and may be refused while offline. The request then goes through
 * online recovery when it is configured, or straight to the transport's buffered read-retry
 * execution. Error envelopes become ApiException, decode failures pass on as ApiResponseException,
 * and I/O errors become ApiNetworkException unless the scope has been cancelled.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun loadLossEvidencePreview(
    scope: CoroutineScope,
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): LossEvidencePreview {
    // The identity is taken from the path before any headers are added, and is handed back to the
    // boundary only when an ApiException is thrown; unprotected calls keep null.
    val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (isProtected) {
        // A missing token throws a 401 before the try block, so the boundary is not told and no
        // progress is started.
        val token = transport.tokenStore.load() ?: throw ApiException(
            code = "UNAUTHORIZED",
            message = "请先登录",
            statusCode = 401,
            requestId = null,
        )
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json").header("X-Employee-Access-Protocol", "1").header("Cache-Control", "no-store").build()
    // Only protected, non-read requests under online recovery are blocked when the network is
    // down, and paths ending in "/resolve" are exempt.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null,
        )
    }
    // The token is null when the path has no transfer stage; the finally block passes it to end
    // either way.
    val progressToken = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    return try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<LossEvidencePreview>())) { recoveryRequest ->
                transport.executeBufferedWithReadRetry(recoveryRequest)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            try {
                return transport.json.decodeFromString(
                    ApiEnvelope.serializer(LossEvidencePreview.serializer()),
                    response.body,
                ).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        }
        // An unparseable error body is tolerated: a 503 with no envelope yields code "HTTP_503"
        // and the generic message.
        val envelope = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
        throw ApiException(
            code = envelope?.error?.code ?: "HTTP_${response.code}",
            message = envelope?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = envelope?.requestId ?: response.requestId,
            openTaskCount = envelope?.error?.details?.openTaskCount,
            paymentMethod = envelope?.error?.details?.paymentMethod,
            requiredAmount = envelope?.error?.details?.requiredAmount,
            availableAmount = envelope?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (exception: ApiException) {
        // Busy or lost interlock errors drop the payment window, except on the lock endpoint
        // itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(identity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        // Malformed responses are passed on as they are, not wrapped as network failures.
        throw exception
    } catch (exception: IOException) {
        // If the scope was cancelled, this throws cancellation instead of reporting a network
        // failure.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
