/*
 * Runs one customer browse page request: it adds auth, payment-window and device headers, refuses
 * offline writes, sends the request and decodes the enveloped payload. Protected calls use the
 * transport's token store, cancellation boundary and online recovery when present, while
 * unprotected calls go straight to a buffered send with read retry. Failures leave as
 * ApiException, ApiResponseException or ApiNetworkException, and image transfer progress is ended
 * on every exit path.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal class CustomerBrowsePageCall(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): CustomerBrowsePagePayload {
        // The identity is taken from the path before any headers are added, and it is handed back
        // to the boundary only if an ApiException ends the call.
        val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        if (isProtected) {
            // With no stored token, the call fails with status 401 before anything is sent.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder.header("Accept", "application/json").header("X-Employee-Access-Protocol", "1").header("Cache-Control", "no-store").build()
        // When recovery is configured, a protected request that is not a business read is refused
        // with 409 while offline, unless its path ends in /resolve.
        if (isProtected && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // Only paths with a transfer stage get progress tracking
        val progress = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<CustomerBrowsePagePayload>()), ReadRetryExecutor(transport))
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // If the error body does not decode, the code falls back to HTTP_ plus the status,
                // for example HTTP_503, and to the response's own request id.
                val errorPayload = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
                throw ApiException(
                    code = errorPayload?.error?.code ?: "HTTP_${response.code}",
                    message = errorPayload?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = errorPayload?.requestId ?: response.requestId,
                    openTaskCount = errorPayload?.error?.details?.openTaskCount,
                    paymentMethod = errorPayload?.error?.details?.paymentMethod,
                    requiredAmount = errorPayload?.error?.details?.requiredAmount,
                    availableAmount = errorPayload?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            return try {
                transport.json.decodeFromString<ApiEnvelope<CustomerBrowsePagePayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // An interlock busy or lost error clears the payment window token, except on the lock
            // endpoint itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // This throws CancellationException if the scope was cancelled, so an I/O failure
            // caused by cancellation is not reported as a network error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progress)
        }
    }
}
