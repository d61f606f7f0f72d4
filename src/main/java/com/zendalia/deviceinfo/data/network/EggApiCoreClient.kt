/*
 * Sends one bootstrap HTTP request and turns the buffered response into a BootstrapPayload or a
 * typed exception. Protected calls first register with the transport's cancellation boundary,
 * require a stored token, and add auth and payment-interlock headers. They may also run through
 * the online recovery path, while unprotected calls go straight to the read-retry executor. Any
 * ApiException is reported back to the boundary, and image transfer progress is closed on every
 * exit.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

/**
 * The builder must already carry its URL, because the encoded path is read before any headers are
 * added.
 */
private suspend fun CoroutineScope.executeBootstrap(
    protected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): BootstrapPayload {
    // The identity comes from the bare request path and stays null for unprotected calls; it is
    // handed back to the boundary only if an ApiException is thrown later.
    val cancellationIdentity = if (protected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // A missing token fails with a 401 ApiException before the request is built or sent.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
    // When online recovery is configured, protected requests are refused while offline unless they
    // are business reads or their path ends in /resolve.
    if (protected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransfer = imageStage?.let { ImageTransferProgress.begin(it) }
    try {
        val bufferedResponse = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                rootBootstrapRecoveryHooks(transport),
                transport::executeBufferedWithReadRetry,
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        // Only the data field of the success envelope is returned, and a body that fails to decode
        // becomes ApiResponseException.
        if (bufferedResponse.isSuccessful) {
            return try {
                transport.json.decodeFromString<ApiEnvelope<BootstrapPayload>>(bufferedResponse.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        // The error body is parsed on a best-effort basis. If it does not decode, for example a
        // plain-text 503, the code falls back to HTTP_503 with the generic message.
        val errorEnvelope = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(bufferedResponse.body)
        }.getOrNull()
        val error = errorEnvelope?.error
        throw ApiException(
            error?.code ?: "HTTP_${bufferedResponse.code}",
            error?.message ?: "服务器返回异常结果",
            bufferedResponse.code,
            errorEnvelope?.requestId ?: bufferedResponse.requestId,
            error?.details?.openTaskCount,
            error?.details?.paymentMethod,
            error?.details?.requiredAmount,
            error?.details?.availableAmount,
            bufferedResponse.retryAfterMillis,
        )
    } catch (error: ApiException) {
        // On interlock errors the payment window token is rejected, except when the failing
        // request was the payment-lock call itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST")) {
            val permitReleased = request.url.encodedPath.endsWith("/purchase-payment-lock")
            if (!permitReleased) PaymentWindowToken.reject()
        }
        if (protected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Response decoding failures pass through unchanged instead of being treated as network errors.
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this rethrows the cancellation instead of reporting the
        // IOException as ApiNetworkException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        // imageTransfer is null when the path has no image stage, and it is still passed to end.
        ImageTransferProgress.end(imageTransfer)
    }
}
