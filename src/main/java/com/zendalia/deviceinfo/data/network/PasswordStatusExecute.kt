/*
 * Sends one HTTP request for the current password status and returns the data field of the decoded
 * JSON envelope. For protected requests it first registers the path with the cancellation
 * boundary, then adds the bearer token and interlock headers, and it may refuse to send while
 * offline. The request goes through online recovery when that is configured, otherwise through
 * buffered retry. Failures become ApiException, ApiResponseException or ApiNetworkException, and
 * any image-transfer stage begun for the path is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class PasswordStatusExecute(
    private val protectedRequest: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun execute(scope: CoroutineScope): CurrentPasswordStatus {
        val identity = if (protectedRequest) {
            // The identity is null for unprotected requests or when no boundary is set; it is
            // passed back to rejected when an ApiException occurs.
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else null
        if (protectedRequest) {
            // With no stored token, a 401 is thrown before any header is added or any network call
            // is made.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request =
            builder.header("Accept", "application/json")
                .header("X-Employee-Access-Protocol", "1")
                .header("Cache-Control", "no-store")
                .build()
        if (protectedRequest && transport.onlineRecovery != null) {
            val path = request.url.encodedPath
            val networkOptional = isBusinessReadRequest(request.method, path)
            // While offline, only reads that isBusinessReadRequest accepts, or paths ending in
            // "/resolve", may proceed; for example, any other request fails with 409
            // ONLINE_NETWORK_REQUIRED.
            if (!networkOptional && !OnlineNetworkState.available.value && !path.endsWith("/resolve")) {
                throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
            }
        }
        val stage = ImageTransferProgress.stage(request.url.encodedPath)
        val transfer = stage?.let { ImageTransferProgress.begin(it) }
        try {
            val response = if (protectedRequest && transport.onlineRecovery != null) {
                // Recovery gets the same decoder used below, and may retry only when the payment
                // window does not block it.
                transport.onlineRecovery!!.executeHttp(
                    request,
                    { body -> transport.json.decodeFromString<ApiEnvelope<CurrentPasswordStatus>>(body).data },
                    ReadRetryExecutor(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            return if (response.isSuccessful) {
                try {
                    transport.json.decodeFromString<ApiEnvelope<CurrentPasswordStatus>>(response.body).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            } else {
                // If the error body cannot be parsed, the envelope is null and the code falls back
                // to "HTTP_" plus the status, so a 503 gives "HTTP_503".
                val envelope = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                val error = envelope?.error
                throw ApiException(
                    code = error?.code ?: "HTTP_${response.code}",
                    message = error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = envelope?.requestId ?: response.requestId,
                    openTaskCount = error?.details?.openTaskCount,
                    paymentMethod = error?.details?.paymentMethod,
                    requiredAmount = error?.details?.requiredAmount,
                    availableAmount = error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
        } catch (error: ApiException) {
            val holdingWasLost = error.code == "PAYMENT_INTERLOCK_BUSY" ||
                error.code == "PAYMENT_INTERLOCK_LOST"
            // A busy or lost interlock drops the payment window token, except when the failing
            // request is the lock request itself.
            if (holdingWasLost && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (protectedRequest) transport.cancellationBoundary?.rejected(identity, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws cancellation instead of reporting a network
            // failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(transfer)
        }
    }
}
