/*
 * Runs one store realtime snapshot request. It adds auth, payment-interlock, device and protocol
 * headers, sends protected calls through online recovery when that is configured, and decodes the
 * JSON envelope into a StoreRealtimeSnapshotPayload. Non-success responses become ApiException
 * built from the error envelope or from HTTP fallbacks, and IO failures become
 * ApiNetworkException. Image transfer progress brackets the whole exchange.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.executeStoreRealtimeSnapshot(
    protectedRequest: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreRealtimeSnapshotPayload {
    // The identity is taken from the path before any headers are added. It is null for unprotected
    // requests or when no boundary is set, and it is passed back to the boundary on rejection.
    val identity = if (protectedRequest) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    // A protected request with no stored token fails with a 401 before anything is sent.
    if (protectedRequest) {
        transport.tokenStore.load()?.let { builder.header("Authorization", "Bearer $it") }
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    val onlineRecovery = transport.onlineRecovery
    // Offline, a protected non-read request fails fast with 409. Paths ending in /resolve are
    // exempt, and so is every request when online recovery is absent.
    if (protectedRequest && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // The token is null when the path has no transfer stage, and the finally block ends it on
    // every path.
    val transferToken = transferStage?.let { ImageTransferProgress.begin(it) }
    return try {
        // The read handler decodes the same envelope as the success branch below, and the recovery
        // handler re-sends the retried request through the buffered transport.
        val response = if (protectedRequest && onlineRecovery != null) {
            onlineRecovery.executeHttp(
                request,
                { body: String ->
                    transport.json.decodeFromString(ApiEnvelope.serializer(StoreRealtimeSnapshotPayload.serializer()), body).data
                },
                { retried: Request -> transport.executeBufferedWithReadRetry(retried) },
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // The error body is optional; missing fields fall back to the HTTP response.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            // Each field falls back separately. A bare 503 yields code HTTP_503 and the response's
            // own request id.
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
        } else {
            try {
                transport.json.decodeFromString(ApiEnvelope.serializer(StoreRealtimeSnapshotPayload.serializer()), response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
    } catch (error: ApiException) {
        // A busy or lost interlock drops the payment window token unless the failing call was the
        // lock request itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        // Only ApiExceptions raised inside the try reach here. The 401 and 409 thrown above bypass
        // the boundary.
        if (protectedRequest) transport.cancellationBoundary?.rejected(identity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws the cancellation instead of reporting a
        // network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
