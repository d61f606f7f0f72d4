/*
 * Sends one store business request through the transport and returns the decoded details payload.
 * Protected calls first consult the cancellation boundary, add a bearer token and interlock
 * headers, and may be refused while offline. The request then goes through online recovery, or
 * straight to buffered execution with read retry. Non-success responses become ApiException built
 * from the error envelope, undecodable success bodies become ApiResponseException, and I/O
 * failures become ApiNetworkException. Image transfer progress begun before sending is always
 * ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal suspend fun CoroutineScope.executeStoreBusinessProcess(
    transport: EggApiTransport,
    protected: Boolean,
    builder: okhttp3.Request.Builder
): StoreBusinessProcessDetailsPayload {
    // The identity is taken from the path alone, before any headers are added, and is handed back
    // to rejected() if the call later fails with ApiException.
    val cancellationIdentity = if (protected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // This throw sits outside the try, so no rejection callback runs for a missing token.
        val access = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        builder.header("Authorization", "Bearer $access")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Offline refusal applies only to protected non-read requests when online recovery is
    // configured. Paths ending in /resolve still go out. This throw is also outside the try.
    if (
        protected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // The token is null when the path has no image stage, and end() in finally receives it either
    // way.
    val imageTransferToken = imageTransferStage?.let(ImageTransferProgress::begin)
    try {
        val onlineRecovery = transport.onlineRecovery
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StoreBusinessProcessDetailsPayload>()),
                ReadRetryExecutor(transport)
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }

        if (!response.isSuccessful) {
            // An unreadable error body is ignored, so a 503 with no envelope becomes code
            // HTTP_503.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
                response.retryAfterMillis
            )
        }
        val responseBody = try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(StoreBusinessProcessDetailsPayload.serializer()),
                response.body
            )
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
        return responseBody.data
    } catch (error: ApiException) {
        // Interlock busy or lost errors reject the payment window token, except on the lock
        // endpoint itself.
        if (
            error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Malformed responses are passed on as they are, not reported as network failures.
        throw error
    } catch (error: IOException) {
        // After cancellation this throws CancellationException instead of wrapping the I/O error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTransferToken)
    }
}
