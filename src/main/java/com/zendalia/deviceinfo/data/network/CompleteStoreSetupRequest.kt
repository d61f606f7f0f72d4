/*
 * Runs one authenticated or anonymous API call that expects a bootstrap payload, from header setup
 * to a decoded result. The invoke method first records a cancellation-boundary marker, adds the
 * bearer token and payment-window binding, then the device context and fixed protocol headers.
 * Business writes are refused while offline, and the call goes through online recovery when
 * present. Failures become typed exceptions, and an image-transfer progress key is always
 * released.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

/** 一次 HTTP 请求的生命周期：鉴权、附加请求头、发送并解读回包中的错误。 */
internal class CompleteStoreSetupRequest(
    private val requiresAuth: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): BootstrapPayload {
        // The marker is taken from the path before any auth headers are added. It is handed back
        // to the boundary only if an ApiException escapes.
        val beforeBody: CancellationNetworkIdentity? =
            if (requiresAuth) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        if (requiresAuth) {
            // A missing token fails with 401 before any network traffic or progress tracking
            // starts.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        builder.header("Accept", "application/json")
        builder.header("X-Employee-Access-Protocol", "1")
        builder.header("Cache-Control", "no-store")
        val request = builder.build()
        val onlineRecovery = transport.onlineRecovery
        // 离线时拒绝提交业务写请求（只读请求与 /resolve 除外）
        if (requiresAuth && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
        val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
        // The key stays null for paths without an image stage, yet it is still passed to end in
        // the finally block.
        val key = imageStage?.let(ImageTransferProgress::begin)
        try {
            // Online recovery wraps only authenticated calls; everything else goes straight to the
            // buffered transport with read retry.
            val response = if (requiresAuth && onlineRecovery != null) onlineRecovery.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<BootstrapPayload>())) { transport.executeBufferedWithReadRetry(it) } else transport.executeBufferedWithReadRetry(request)
            if (!response.isSuccessful) {
                // If the error body cannot be decoded, the exception falls back to "HTTP_<status>"
                // (for example HTTP_502) and a generic message.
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
            // Only the envelope's data field is returned. Malformed JSON becomes
            // ApiResponseException instead of a raw serialization error.
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(BootstrapPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // 互锁忙或令牌丢失时丢弃支付窗口令牌（申请支付锁的请求本身除外）
            val path = request.url.encodedPath
            // Lock-request paths are excluded so that a busy reply to acquiring the lock keeps the
            // current window token.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !path.endsWith("/purchase-payment-lock")
            ) PaymentWindowToken.reject()
            if (requiresAuth) transport.cancellationBoundary?.rejected(beforeBody, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws cancellation instead of reporting the
            // I/O error as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(key)
        }
    }
}
