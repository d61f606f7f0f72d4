/*
 * Fetches a delivery completion context and returns the decoded payload or throws a typed
 * exception. Protected calls first pass the cancellation boundary, need a stored token and add
 * auth and payment-interlock headers, then the common headers are added. Image transfer progress
 * is begun for matching paths and always ended. HTTP errors become ApiException, bad bodies
 * ApiResponseException and I/O errors ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal data class DeliveryReviewExecution(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend fun run(scope: CoroutineScope): DeliveryCompletionContextPayload {
        // The identity is taken before any headers are added and is handed back to the boundary
        // only when an ApiException is rejected.
        val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        if (isProtected) {
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
            builder.header("Authorization", "Bearer $token").header("X-Payment-Interlock-Protocol", "1").also(PaymentWindowToken::bind)
        }
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        val request = builder.header("Accept", "application/json").header("X-Employee-Access-Protocol", "1").header("Cache-Control", "no-store").build()
        // Protected writes are refused while offline if online recovery is configured, but
        // business reads and paths ending in "/resolve" still go through.
        if (isProtected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        val transferPhase = transferStage?.let(ImageTransferProgress::begin)
        return try {
            val response = if (isProtected && transport.onlineRecovery != null) transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<DeliveryCompletionContextPayload>()), ReadRetryExecutor(transport)) else transport.executeBufferedWithReadRetry(request)
            if (!response.isSuccessful) {
                // An unreadable error body is ignored, so the code falls back to "HTTP_" plus the
                // status, for example HTTP_503.
                val envelope = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
                throw ApiException(envelope?.error?.code ?: "HTTP_${response.code}", envelope?.error?.message ?: "服务器返回异常结果", response.code, envelope?.requestId ?: response.requestId, envelope?.error?.details?.openTaskCount, envelope?.error?.details?.paymentMethod, envelope?.error?.details?.requiredAmount, envelope?.error?.details?.availableAmount, response.retryAfterMillis)
            }
            try {
                transport.json.decodeFromString(ApiEnvelope.serializer(DeliveryCompletionContextPayload.serializer()), response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } catch (exception: ApiException) {
            // A busy or lost interlock rejects the payment window token, except on the lock
            // request itself.
            if (setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(exception.code) && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (isProtected) transport.cancellationBoundary?.rejected(identity, exception)
            throw exception
        } catch (exception: ApiResponseException) {
            throw exception
        } catch (exception: IOException) {
            // ensureActive throws if the scope was cancelled, so a cancellation is not reported as
            // a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            ImageTransferProgress.end(transferPhase)
        }
    }
}
