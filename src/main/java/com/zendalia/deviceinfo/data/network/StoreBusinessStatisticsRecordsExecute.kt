/*
 * Sends a business statistics request and returns the data field of the decoded JSON envelope.
 * Protected calls also notify the cancellation boundary, add the bearer token and payment
 * interlock headers, and may be refused while offline. Every call gets device context and fixed
 * protocol headers. Error responses become ApiException, IO failures become ApiNetworkException,
 * and image transfer progress is always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

suspend fun EggApiTransport.storeBusinessStatisticsRecordsExecute(protected: Boolean, requestBuilder: Request.Builder): BusinessStatisticsRecordsPayload {
    // The identity is taken from the path before headers are added, and it is given back to the
    // boundary only when a protected call fails with ApiException.
    val identity = if (protected) cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath) else null
    if (protected) {
        // A missing token fails with 401 before anything is sent.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        requestBuilder.header("Authorization", "Bearer $token")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }

    requestBuilder.attachSupportDeviceContext(deviceContextProvider)

    val request = requestBuilder.header("Accept", "application/json").header("X-Employee-Access-Protocol", "1").header("Cache-Control", "no-store").build()
    // Only protected non-read requests are blocked, and only when online recovery is set and the
    // network is flagged unavailable; paths ending in /resolve still go through.
    if (protected && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) throw ApiException(
        "ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409
    )
    val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
    val progressToken = progressStage?.let { ImageTransferProgress.begin(it) }
    try {
        // Online recovery is given the progress listener and the buffered executor that retries
        // reads.
        val response = if (protected && onlineRecovery != null) onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(this@storeBusinessStatisticsRecordsExecute, typeOf<BusinessStatisticsRecordsPayload>()), ReadRetryExecutor(this@storeBusinessStatisticsRecordsExecute))
        else executeBufferedWithReadRetry(request)
        if (response.isSuccessful) {
            val body = try {
                json.decodeFromString<ApiEnvelope<BusinessStatisticsRecordsPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
            return body
        }

        // An unparsable error body yields null, so the code falls back to HTTP_<status> and a
        // generic message.
        val envelope = runCatching {
            json.decodeFromString<ApiErrorEnvelope>(response.body)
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
    } catch (error: ApiException) {
        // Interlock busy or lost errors reject the payment window token, except on the lock
        // endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (protected) cancellationBoundary?.rejected(identity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Malformed responses propagate as-is instead of being reported as network failures.
        throw error
    } catch (error: IOException) {
        // Rethrows cancellation so a cancelled coroutine is not reported as a network failure.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
