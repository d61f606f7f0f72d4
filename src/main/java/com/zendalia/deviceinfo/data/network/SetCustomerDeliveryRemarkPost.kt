/*
 * Sends a request for a customer delivery task payload and returns its data, mapping failures to
 * typed exceptions. Protected calls register with the cancellation boundary, need a stored token
 * and carry payment interlock headers. While offline with a recovery configured, protected writes
 * are refused; otherwise protected calls run through that recovery. Image transfer progress is
 * begun per path and always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun CoroutineScope.setCustomerDeliveryRemarkPost(
    transport: EggApiTransport,
    isProtected: Boolean,
    builder: Request.Builder,
): CustomerDeliveryTaskPayload {
    // Taken from the path before headers are added; null for unprotected calls or without a
    // boundary, and reported back only on ApiException.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(
            builder.build().url.encodedPath,
        )
    } else {
        null
    }
    // With no stored token this fails with UNAUTHORIZED (401) before anything is sent.
    if (isProtected) {
        val token = transport.tokenStore.load()
            ?: throw ApiException(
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
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Only protected non-read requests are blocked, only when a recovery exists; paths ending in
    // /resolve are exempt.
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
    // Paths without an image stage give a null token, which end still receives.
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageStageToken = imageStage?.let { ImageTransferProgress.begin(it) }
    try {
        try {
            // Without a recovery, or for unprotected calls, the request goes straight to
            // read-retry execution.
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<CustomerDeliveryTaskPayload>()),
                    ReadRetryExecutor(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // An undecodable error body yields null, so fields fall back: a 502 with an HTML
                // body gives code HTTP_502, the generic message and the response's request id.
                val envelope = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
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
            }
            // A body that fails to decode becomes ApiResponseException, which the catch below
            // rethrows untouched.
            return try {
                transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryTaskPayload>>(response.body)
            } catch (exception: SerializationException) {
                throw ApiResponseException(cause = exception)
            }.data
        } catch (exception: ApiException) {
            // A lost or busy payment interlock invalidates the current payment window,
            // except when the lock request itself was rejected.
            if (
                setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(exception.code) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            // Only ApiException failures of protected calls reach the boundary; other exceptions
            // skip it.
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
            }
            throw exception
        } catch (exception: ApiResponseException) {
            throw exception
        } catch (exception: IOException) {
            // A cancelled coroutine throws CancellationException here instead of reporting a
            // network failure.
            this.coroutineContext.ensureActive()
            throw ApiNetworkException(cause = exception)
        }
    } finally {
        // Runs on every exit, success or any rethrow.
        ImageTransferProgress.end(imageStageToken)
    }
}
