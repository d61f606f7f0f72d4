/*
 * Sends one delivery-revision request through the EggApiTransport and returns the
 * DeliveryCompletionContextPayload from the response envelope. For protected requests it registers
 * with the cancellation boundary, adds the bearer token and payment-window headers, and can refuse
 * writes while offline. The request goes through online recovery when that is configured, and
 * otherwise through the buffered read-retry call. Failures come out as ApiException,
 * ApiResponseException or ApiNetworkException, and image transfer progress is always ended in
 * finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

private suspend fun EggApiTransport.executeDeliveryRevision(
    protectedRequest: Boolean,
    builder: Request.Builder,
): DeliveryCompletionContextPayload {
    // The path is read before any headers are added, and the returned handle is kept so that a
    // later rejection can be reported against it.
    val pending = if (protectedRequest) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protectedRequest) {
        // A missing token fails with 401 before anything is sent.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // A write is refused here only when it is protected, recovery is configured, the network is
    // marked unavailable and the path does not end in "/resolve". For example, an offline POST to
    // a path ending in "/resolve" is still sent.
    if (protectedRequest && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageOperation = imageStage?.let { ImageTransferProgress.begin(it) }
    try {
        val response = if (protectedRequest && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(this@executeDeliveryRevision, typeOf<DeliveryCompletionContextPayload>())) { executeBufferedWithReadRetry(it) }
        } else {
            executeBufferedWithReadRetry(request)
        }
        return if (response.isSuccessful) {
            try {
                json.decodeFromString(
                    ApiEnvelope.serializer(DeliveryCompletionContextPayload.serializer()),
                    response.body,
                ).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } else {
            // If the error body cannot be parsed, the fields fall back to the response. For
            // example, a 503 without JSON gives the code "HTTP_503" and the response's own
            // requestId.
            val errorEnvelope = runCatching {
                json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                code = errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = errorEnvelope?.requestId ?: response.requestId,
                openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
                paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
                requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
                availableAmount = errorEnvelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
    } catch (exception: ApiException) {
        // A busy or lost interlock drops the payment window token, except when the failing call is
        // the lock request itself.
        if (
            exception.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST",
            ) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protectedRequest) {
            cancellationBoundary?.rejected(pending, exception)
        }
        throw exception
    } catch (exception: ApiResponseException) {
        // Malformed responses are passed on as they are, not as network failures.
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this rethrows the cancellation instead of reporting a
        // network failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        // This receives null when the path has no image stage.
        ImageTransferProgress.end(imageOperation)
    }
}
