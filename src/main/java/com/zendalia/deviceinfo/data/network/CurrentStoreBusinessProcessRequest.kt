/*
 * Sends one request for the current store's business-process payload and returns its decoded data.
 * Protected calls pass through the cancellation boundary and get the bearer token and
 * payment-interlock headers. When online recovery is configured, they run through that recovery;
 * every other call uses the buffered read-retry path. Failures come out as ApiException,
 * ApiResponseException or ApiNetworkException, and the image-transfer stage is always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.currentStoreBusinessProcessRequest(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): CurrentStoreBusinessProcessPayload {
    val identity = if (isProtected) {
        // The request is built early only to read its path. The returned identity is handed back
        // to rejected() when an ApiException ends the call.
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        val accessToken = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    val recovery = transport.onlineRecovery
    // Protected writes fail fast while the network is unavailable. Read requests and paths ending
    // in /resolve still go through.
    if (
        isProtected &&
        recovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    // The token is null when the path has no image stage, and end() still receives it in the
    // finally block.
    val imageToken = imageStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && recovery != null) {
            recovery.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<CurrentStoreBusinessProcessPayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // A body that is not an error envelope falls back to defaults, for example code
            // "HTTP_503" with the generic message and the response's request id.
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
        }
        return try {
            transport.json.decodeFromString<ApiEnvelope<CurrentStoreBusinessProcessPayload>>(response.body).data
        } catch (cause: SerializationException) {
            throw ApiResponseException(cause)
        }
    } catch (error: ApiException) {
        // Interlock errors reject the payment window token, except on the lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Unreadable responses are passed on as they are, not reported as network failures.
        throw error
    } catch (error: IOException) {
        // If the scope was cancelled, this throws a cancellation instead of reporting a network
        // failure.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageToken)
    }
}
