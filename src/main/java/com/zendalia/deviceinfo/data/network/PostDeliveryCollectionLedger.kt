/*
 * Sends one delivery-collection ledger request through the shared transport and returns the
 * decoded payload, turning every failure into a typed exception. Protected calls first register
 * with the cancellation boundary, then get the bearer token and payment-window headers, and may
 * run through online recovery. API errors raised after sending are reported back to that boundary.
 * An image-transfer stage started from the request path is always closed in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

suspend fun CoroutineScope.postDeliveryCollectionLedger(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): DeliveryCollectionPayload {
    // The identity comes from the path before any headers are added. It is null for unprotected
    // calls or when no boundary exists, and is passed to rejected() later.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token fails at once with a 401-style exception, before any network work.
        // Because it is thrown outside the try, the boundary's rejected() is not called for it.
        val accessToken = transport.tokenStore.load()
            ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    val request = builder.build()
    // Protected requests that are not business reads are refused locally while offline, except
    // paths ending in /resolve. The check runs only when online recovery is configured.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(code = "ONLINE_NETWORK_REQUIRED", message = "网络不可用，暂时不能提交业务", statusCode = 409, requestId = null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageStageToken = imageStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<DeliveryCollectionPayload>())) { attemptRequest ->
                transport.executeBufferedWithReadRetry(attemptRequest)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // Decoding the error body is best effort. If it fails, the code falls back to HTTP_
            // plus the status, for example HTTP_502.
            val error = transport.json
                .runCatching {
                    decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }
                .getOrNull()
            throw ApiException(
                code = error?.error?.code ?: "HTTP_${response.code}",
                message = error?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = error?.requestId ?: response.requestId,
                openTaskCount = error?.error?.details?.openTaskCount,
                paymentMethod = error?.error?.details?.paymentMethod,
                requiredAmount = error?.error?.details?.requiredAmount,
                availableAmount = error?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        val envelope = try {
            transport.json.decodeFromString(ApiEnvelope.serializer(DeliveryCollectionPayload.serializer()), response.body)
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
        return envelope.data
    } catch (exception: ApiException) {
        // Busy or lost interlock errors drop the payment window token, unless the failing call was
        // the lock request itself.
        if (
            exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
        }
        throw exception
    } catch (exception: ApiResponseException) {
        // Passed through unchanged so it is not wrapped as a network failure.
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled during I/O, this throws the cancellation instead of
        // wrapping it as a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        // When the path has no image stage, the token passed here is null.
        ImageTransferProgress.end(imageStageToken)
    }
}
