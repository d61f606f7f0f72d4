/*
 * Sends one request through the transport and turns the reply into the envelope's JSON data or a
 * typed exception. For protected calls it first records a cancellation identity from the boundary,
 * then adds the bearer token and payment-interlock headers, refuses non-read submissions while
 * offline, and runs the call through online recovery when that is configured. Image-transfer
 * progress is opened before sending and closed in finally, and API errors are reported back to the
 * payment window token and the cancellation boundary.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

internal suspend fun CoroutineScope.respondCustomerChangePost(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): JsonObject {
    // Stays null for unprotected calls or when no boundary exists, and is handed to rejected()
    // when an ApiException leaves the try block.
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (isProtected) {
        // builder.build() here only reads the path; the same builder is still changed by the
        // header calls that follow.
        transport.cancellationBoundary?.let { boundary ->
            cancellationIdentity = boundary.beforeRequest(builder.build().url.encodedPath)
        }
    }
    if (isProtected) {
        // A missing token fails with 401 before any network I/O and outside the try, so neither
        // the boundary nor the payment token is notified.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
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
    // For example, a protected offline write to a path ending in "/resolve" is still sent, while
    // the same write to any other path fails with 409 unless isBusinessReadRequest accepts it.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
    var imageTransferDiagnosticId: String? = null
    if (imageTransferStage != null) imageTransferDiagnosticId = ImageTransferProgress.begin(imageTransferStage)
    return try {
        // Recovery is given the same buffered read-retry call as its executor, so both branches
        // send through executeBufferedWithReadRetry.
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<JsonObject>()),
                ReadRetryExecutor(transport)
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            try {
                transport.json.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } else {
            // An unparseable error body gives null, so the exception falls back to HTTP_<code>, a
            // generic message and the response's own request id.
            val errorEnvelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                errorEnvelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                errorEnvelope?.requestId ?: response.requestId,
                errorEnvelope?.error?.details?.openTaskCount,
                errorEnvelope?.error?.details?.paymentMethod,
                errorEnvelope?.error?.details?.requiredAmount,
                errorEnvelope?.error?.details?.availableAmount,
                response.retryAfterMillis
            )
        }
    } catch (error: ApiException) {
        // The lock endpoint itself is excluded, so a busy or lost lock reported there leaves the
        // payment window token alone.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Malformed responses are passed on as they are, not treated as network failures.
        throw error
    } catch (error: IOException) {
        // Throws CancellationException instead if the coroutine was cancelled, so cancellation is
        // not reported as a network failure.
        ensureActive()
        throw ApiNetworkException(error)
    } finally {
        // Runs after success and after every failure; the id is null when the path has no
        // image-transfer stage.
        ImageTransferProgress.end(imageTransferDiagnosticId)
    }
}
