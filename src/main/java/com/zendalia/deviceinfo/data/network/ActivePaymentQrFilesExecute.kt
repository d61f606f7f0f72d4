/*
 * Fetches the active payment QR file list and returns only its decoded data. Every failure is
 * turned into ApiException, ApiResponseException or ApiNetworkException. Protected calls first get
 * a cancellation-boundary identity, then a stored bearer token and interlock headers. They run
 * through onlineRecovery when it is set; all other calls use the buffered read-retry path.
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

suspend fun EggApiTransport.activePaymentQrFilesExecute(
    protected: Boolean,
    builder: Request.Builder,
): StoreFileListPayload {
    // The identity is taken from the path before any header is added, and it is passed back to
    // rejected when an ApiException ends a protected call.
    val paymentRequestIdentity = if (protected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protected) {
        // A missing token fails with a 401 before any network work starts.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Only protected calls that are not reads are blocked while the network flag is false, and
    // only when onlineRecovery is set; paths ending in /resolve are still sent.
    if (protected && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // Only paths that stage recognises begin a transfer, but the finally block passes the result
    // to end on every exit, even when it is null.
    val transferTransaction = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        val result = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(this@activePaymentQrFilesExecute, typeOf<StoreFileListPayload>()), ReadRetryExecutor(this@activePaymentQrFilesExecute))
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (result.isSuccessful) {
            try {
                // A body that does not match the envelope becomes ApiResponseException, which the
                // outer catch rethrows unchanged.
                return json.decodeFromString<ApiEnvelope<StoreFileListPayload>>(result.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        // If the error body does not parse, the code falls back to HTTP_<code>, a generic message
        // and the result's own request id.
        val envelope = runCatching { json.decodeFromString<ApiErrorEnvelope>(result.body) }.getOrNull()
        throw ApiException(
            envelope?.error?.code ?: "HTTP_${result.code}",
            envelope?.error?.message ?: "服务器返回异常结果",
            result.code,
            envelope?.requestId ?: result.requestId,
            openTaskCount = envelope?.error?.details?.openTaskCount,
            paymentMethod = envelope?.error?.details?.paymentMethod,
            requiredAmount = envelope?.error?.details?.requiredAmount,
            availableAmount = envelope?.error?.details?.availableAmount,
            retryAfterMillis = result.retryAfterMillis,
        )
    } catch (error: ApiException) {
        // A busy or lost interlock rejects the window token, except when the failing request is
        // the purchase-payment-lock call itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (protected){ cancellationBoundary?.rejected(paymentRequestIdentity, error) }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of reporting the I/O
        // error as a network failure.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(error)
    } finally { ImageTransferProgress.end(transferTransaction) }
}
