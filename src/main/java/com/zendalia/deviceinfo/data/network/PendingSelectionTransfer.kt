/*
 * Sends one pending-selection transfer request through the given transport and returns the decoded
 * payload. Protected calls first pass through the cancellation boundary, then get the bearer
 * token, interlock headers and payment-window binding, and go through online recovery when it
 * exists. Other calls go straight to buffered execution with read retry. Failures are mapped to
 * ApiException built from the error envelope, ApiResponseException or ApiNetworkException, and
 * image-transfer progress begun before the call is always ended in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.transferPendingSelection(
    protected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): PendingSelectionTransferPayload {
    // The identity is taken from the encoded path before any headers are added, and it is passed
    // back to rejected() when an ApiException occurs.
    val identity = if (protected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else null
    if (protected) {
        // With no stored token, the call fails with a 401 code before anything is sent.
        val accessToken = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    val recovery = transport.onlineRecovery
    // The offline guard applies only to protected non-read requests when recovery exists, and
    // paths ending in /resolve are exempt. For example, a protected POST while OnlineNetworkState
    // is unavailable throws a 409 without touching the network.
    if (protected && recovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")
    ) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    val route = ImageTransferProgress.stage(request.url.encodedPath)
    // The token is null when stage returns null, and end(token) in the finally block still
    // receives it.
    val token = route?.let(ImageTransferProgress::begin)
    try {
        try {
            val response = if (protected && recovery != null) {
                recovery.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<PendingSelectionTransferPayload>()),
                    { retried -> transport.executeBufferedWithReadRetry(retried) },
                )
            } else transport.executeBufferedWithReadRetry(request)
            val body = response.body
            if (!response.isSuccessful) {
                // If the error body does not decode, fallbacks are used: a 503 status yields code
                // "HTTP_503", and the request id comes from the response.
                val envelope = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), body) }.getOrNull()
                throw ApiException(
                    envelope?.error?.code ?: "HTTP_${response.code}",
                    envelope?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    envelope?.requestId ?: response.requestId,
                    envelope?.error?.details?.openTaskCount,
                    envelope?.error?.details?.paymentMethod,
                    envelope?.error?.details?.requiredAmount,
                    envelope?.error?.details?.availableAmount,
                    response.retryAfterMillis,
                )
            }
            return try {
                transport.json.decodeFromString(ApiEnvelope.serializer(PendingSelectionTransferPayload.serializer()), body).data
            } catch (serializationException: SerializationException) {
                // A malformed success body is rethrown unchanged by the catch below, so it skips
                // the interlock and boundary handling.
                throw ApiResponseException(serializationException)
            }
        } catch (exception: ApiException) {
            // Interlock failures drop the bound payment window, except on the lock request itself.
            if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) PaymentWindowToken.reject()
            if (protected) transport.cancellationBoundary?.rejected(identity, exception)
            throw exception
        } catch (exception: ApiResponseException) {
            throw exception
        } catch (exception: IOException) {
            // If the coroutine was cancelled, ensureActive throws its cancellation instead, so the
            // failure is not reported as a network error.
            this.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        }
    } finally {
        ImageTransferProgress.end(token)
    }
}
