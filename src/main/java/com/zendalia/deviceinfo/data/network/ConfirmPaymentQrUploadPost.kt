/*
 * Confirms a payment QR upload with a POST request and returns the decoded StoreFilePayload.
 * Protected calls register with the cancellation boundary first. They then add the bearer token,
 * the interlock header and the payment window token, and only after that are the shared headers
 * set and the request built. Offline protected submissions are refused early; otherwise the
 * request goes through online recovery when it is present, or through a buffered read retry. HTTP
 * errors become ApiException built from the error envelope, bad bodies become
 * ApiResponseException, and I/O failures become ApiNetworkException.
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
 * 收款码上传确认的 POST 请求：受保护请求附加登录令牌与支付互锁头，
 * 执行请求并把响应解析为 [StoreFilePayload]；失败时转换为 [ApiException] / [ApiNetworkException]。
 */
internal class ConfirmPaymentQrUploadPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): StoreFilePayload {
        // The identity comes from an intermediate build taken before the auth headers are added,
        // and it is kept for rejected() below; it is null when the call is unprotected or no
        // boundary exists.
        val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        if (isProtected) {
            // A missing token fails with status 401 before any network call is made.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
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
        if (isProtected && transport.onlineRecovery != null) {
            // This check only runs when online recovery is present; read requests and paths ending
            // in /resolve still go out while offline.
            if (!isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
                throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
            }
        }
        val stage = ImageTransferProgress.stage(request.url.encodedPath)
        // The token is null when the path has no transfer stage, and the finally block ends it
        // either way.
        val token = stage?.let(ImageTransferProgress::begin)
        try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<StoreFilePayload>()), ReadRetryExecutor(transport))
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // If the body is not an error envelope, the code falls back to HTTP_<status> and a
                // generic message, so a bare 502 gives HTTP_502.
                val envelope = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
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
            return try {
                transport.json.decodeFromString<ApiEnvelope<StoreFilePayload>>(response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } catch (exception: ApiException) {
            // A busy or lost interlock drops the payment window token, except on the lock endpoint
            // itself.
            val interlock = exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST")
            if (interlock && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
            if (isProtected) transport.cancellationBoundary?.rejected(identity, exception)
            throw exception
        } catch (exception: ApiResponseException) {
            throw exception
        } catch (exception: IOException) {
            // If the coroutine was cancelled, this throws a cancellation exception instead of
            // reporting a network error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            ImageTransferProgress.end(token)
        }
    }
}
