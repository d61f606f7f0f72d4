/*
 * Builds and sends one task-detail HTTP request, then returns the `data` object from its JSON
 * envelope. For protected calls it first gets a marker from the cancellation boundary, adds the
 * stored bearer token and payment-interlock headers, and may send through online recovery. Any
 * ApiException caught below hands that marker back to the boundary. Failures surface as
 * ApiException, ApiResponseException or ApiNetworkException, and any image-transfer progress
 * started here is ended on every exit.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

suspend fun executeTaskDetailPage(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): JsonObject {
    // The builder is built once here only to read the path; the result is null when unprotected or
    // when no boundary is set, and it is later passed to rejected.
    val cancellationPrepared = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token fails with a 401 before any network work; this throw is outside the try
        // below, so the boundary's rejected callback is not reached.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
    // Only protected non-read requests are blocked, and only when online recovery exists; paths
    // ending in /resolve still go out while offline.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null,
        )
    }
    // Null for paths with no image stage; the finally block ends it either way.
    val transferId = ImageTransferProgress.stage(request.url.encodedPath)?.let { ImageTransferProgress.begin(it) }
    try {
        try {
            // Recovery receives the request, a decoder for the success payload and the plain
            // buffered send to use for the call.
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    { transport.json.decodeFromString<ApiEnvelope<JsonObject>>(it).data },
                    { transport.executeBufferedWithReadRetry(it) },
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                return try {
                    transport.json.decodeFromString<ApiEnvelope<JsonObject>>(response.body).data
                } catch (cause: SerializationException) {
                    throw ApiResponseException(cause)
                }
            }
            // Error-body parsing is best effort: an unreadable 500 body becomes code HTTP_500 with
            // the generic message and the response's own request id.
            val envelope = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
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
        } catch (error: ApiException) {
            // Busy or lost interlock errors reject the payment window token, except on the
            // purchase-payment-lock request itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationPrepared, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            // Passed through unchanged so it is not wrapped as a network failure below
            throw error
        } catch (error: IOException) {
            // A cancelled coroutine throws its cancellation here, so cancellation is not reported
            // as a network failure.
            coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        }
    } finally {
        ImageTransferProgress.end(transferId)
    }
}
