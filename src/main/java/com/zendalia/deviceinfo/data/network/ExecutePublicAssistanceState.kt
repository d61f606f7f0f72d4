/*
 * Sends one request to the assistance-state endpoint and returns the decoded page payload, or
 * throws a typed error. Protected calls register with the cancellation boundary, add a bearer
 * token and a payment-window binding, and are refused while offline unless they are business reads
 * or end in "/resolve". Protected calls go through the online recovery wrapper when one is set;
 * all others go straight to the buffered retrying executor. Image transfer progress is always
 * ended in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.executePublicAssistanceState(
    protected: Boolean,
    builder: Request.Builder
): PublicAssistancePagePayload = withContext(coroutineContext) {
    // Protected calls register with the cancellation boundary before anything is sent.
    val requestIdentity = if (protected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protected) {
        // A missing token fails with 401 before any header is added or anything is sent.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
            .header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    if (
        protected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransfer = imageStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (protected && onlineRecovery != null) {
            // The wrapper gets the progress state and the executor as a function reference, so
            // both paths send through the same retrying call.
            onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(this@executePublicAssistanceState, typeOf<PublicAssistancePagePayload>()), ReadRetryExecutor(this@executePublicAssistanceState))
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            return@withContext try {
                json.decodeFromString<ApiEnvelope<PublicAssistancePagePayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        // Error bodies are parsed best-effort; missing fields fall back to the HTTP response.
        val envelope = runCatching { json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
        // The request id prefers the envelope's value, while the retry delay always comes from the
        // response.
        throw ApiException(envelope?.error?.code ?: "HTTP_${response.code}", envelope?.error?.message ?: "服务器返回异常结果", response.code, envelope?.requestId ?: response.requestId, envelope?.error?.details?.openTaskCount, envelope?.error?.details?.paymentMethod, envelope?.error?.details?.requiredAmount, envelope?.error?.details?.availableAmount, response.retryAfterMillis)
    } catch (error: ApiException) {
        // Interlock busy or lost errors drop the payment window token, except when they come from
        // the lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        // Only API errors reach the boundary; decoding and network failures are rethrown without
        // notifying it.
        if (protected) cancellationBoundary?.rejected(requestIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of wrapping the I/O
        // error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTransfer)
    }
}
