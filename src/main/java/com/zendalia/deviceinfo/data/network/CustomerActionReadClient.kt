/*
 * Performs one request for shipment customer options and returns the decoded payload. Protected
 * calls first register with the cancellation boundary, then get the auth, interlock and
 * payment-window headers, and are refused while offline unless they are business reads or resolve
 * calls. Every request then gets the device context and common headers and runs through online
 * recovery or the buffered read-retry path. Failures become ApiException, ApiResponseException or
 * ApiNetworkException, and image transfer progress is closed on every exit.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * Reads the shipment customer options through the API transport. Protected calls are
 * tracked by the cancellation boundary and carry the auth and payment-interlock headers.
 */
suspend fun readShipmentCustomerOptions(
    scope: CoroutineScope,
    transport: EggApiTransport,
    builder: Request.Builder,
    isProtected: Boolean,
): ShipmentOptionsPayload {
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (isProtected) {
        val boundary = transport.cancellationBoundary
        if (boundary != null) {
            // Builds a request only to read its path, before any headers are attached.
            val requestPath = builder.build().url.encodedPath
            cancellationIdentity = boundary.beforeRequest(requestPath)
        }
    }
    if (isProtected) {
        // A missing token throws here, before the try block, so the boundary's rejected callback
        // is not reached.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    val request = builder.build()
    // For example, a protected call with recovery configured, not a business read, to a path not
    // ending in /resolve, fails with 409 while offline and is never sent.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferToken = imageStage?.let(ImageTransferProgress::begin)
    return try {
        // Only protected calls with recovery configured use executeHttp and its retry callbacks.
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<ShipmentOptionsPayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An error body that fails to decode is ignored, so a 503 with plain text yields code
            // HTTP_503 and the default message.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
        try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(ShipmentOptionsPayload.serializer()),
                response.body,
            ).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // The lock endpoint itself is exempt, so a busy lock there does not reject the window
        // token.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // Throws if the scope was cancelled, so cancellation is not reported as a network error.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
