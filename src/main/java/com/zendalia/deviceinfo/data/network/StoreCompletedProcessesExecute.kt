/*
 * Sends one request built from the given builder and returns the completed-process list taken from
 * the JSON envelope's data field. Protected calls register with the cancellation boundary, add the
 * stored bearer token and payment-interlock headers, and must pass an offline check before going
 * through online recovery. Unprotected calls, or calls with no online recovery, use the buffered
 * read-retry path. An error status becomes ApiException, a body that fails to decode becomes
 * ApiResponseException, and an IOException becomes ApiNetworkException, while the image-transfer
 * stage is closed in every case.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * Runs one API call for the current store's completed processes within the context of a CoroutineScope.
 *
 * @property isProtected Boolean indicator whether the request carries the stored access token and goes through the cancellation boundary and the online recovery.
 * @property transport The EggApiTransport object that sends the request and decodes its body.
 * @property builder A Request.Builder object used to construct the HTTP request.
 *
 * @throws ApiException if the request is refused or the server answers with an error.
 * @throws ApiNetworkException if sending the request fails with an IOException.
 * @throws ApiResponseException if a successful response cannot be decoded.
 */
internal class StoreCompletedProcessesExecute(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun CoroutineScope.execute(): StoreCompletedProcessListPayload {
        val identity = if (isProtected) {
            // Builds early only to read the path. The identity is null when the call is
            // unprotected or has no boundary, and it is handed back on rejection below.
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (isProtected) {
            // A missing token fails with a 401 before any network traffic.
            val accessToken = transport.tokenStore.load() ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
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
        if (isProtected && transport.onlineRecovery != null) {
            // Business reads and paths ending in "/resolve" may go out while offline. Other
            // protected calls need the online flag.
            val mayRunOffline = isBusinessReadRequest(request.method, request.url.encodedPath) ||
                OnlineNetworkState.available.value ||
                request.url.encodedPath.endsWith("/resolve")
            if (!mayRunOffline) {
                throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
            }
        }
        val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
        val imageIndex = imageStage?.let { ImageTransferProgress.begin(it) }
        return try {
            // The trailing empty lambda is a no-op callback. The result is null only when there is
            // no recovery or the call is unprotected, which falls back to buffered retry.
            val rawBody = transport.onlineRecovery
                ?.takeIf { isProtected }
                ?.executeHttp(
                    request,
                    { body ->
                        transport.json.decodeFromString<ApiEnvelope<StoreCompletedProcessListPayload>>(body).data
                    },
                ) { transport.executeBufferedWithReadRetry(it) }
                ?: transport.executeBufferedWithReadRetry(request)
            if (!rawBody.isSuccessful) {
                // An error body that does not parse still yields an exception: for status 503, the
                // code becomes "HTTP_503" with the fixed fallback message.
                val error = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(rawBody.body) }.getOrNull()
                throw ApiException(
                    code = error?.error?.code ?: "HTTP_${rawBody.code}",
                    message = error?.error?.message ?: "服务器返回异常结果",
                    statusCode = rawBody.code,
                    requestId = error?.requestId ?: rawBody.requestId,
                    openTaskCount = error?.error?.details?.openTaskCount,
                    paymentMethod = error?.error?.details?.paymentMethod,
                    requiredAmount = error?.error?.details?.requiredAmount,
                    availableAmount = error?.error?.details?.availableAmount,
                    retryAfterMillis = rawBody.retryAfterMillis,
                )
            }
            try {
                transport.json.decodeFromString<ApiEnvelope<StoreCompletedProcessListPayload>>(rawBody.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // Busy or lost interlock rejects the payment window token, except on the lock request
            // itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(identity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            // Decoding failures are passed on as they are, not as network errors.
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws cancellation instead, so it is not reported
            // as a network failure.
            ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // Runs even when no stage was started, with a null index.
            ImageTransferProgress.end(imageIndex)
        }
    }
}
