/*
 * Sends a customer pre-upload authorization request and decodes the response envelope into a
 * FileUploadAuthorizationPayload. When a token is included, it opens a cancellation boundary, adds
 * bearer and interlock headers, and routes the call through online recovery; otherwise it calls
 * the transport directly. Non-success responses become ApiException built from the error envelope,
 * and IO failures become ApiNetworkException. Image transfer progress is ended on every exit path.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun customerPreuploadAuthorizationPost(
    cancellationScope: CoroutineScope,
    includeToken: Boolean,
    transport: EggApiTransport,
    requestBuilder: Request.Builder
): FileUploadAuthorizationPayload {
    // The boundary sees the path before any headers are added, and the identity it returns is
    // handed back on ApiException so that request can be rejected.
    val cancellationIdentity = if (includeToken) transport.cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath) else null
    if (includeToken) {
        // This throw comes before the try below, so a missing token never reaches the boundary
        // rejection path.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        requestBuilder.header("Authorization", "Bearer $token")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    attachSupportDeviceContext(requestBuilder, transport.deviceContextProvider)
    val request = requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Under online recovery, non-read requests are refused with 409 while OnlineNetworkState
    // reports offline, except for paths ending in /resolve.
    if (includeToken && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // Stays null when the path has no transfer stage; the finally block still passes that null to
    // end.
    val imageTransfer = imageTransferStage?.let { ImageTransferProgress.begin(it) }
    try {
    // Protected requests go through online recovery, which may replay them later.
    val response: BufferedApiResponse = if (includeToken && transport.onlineRecovery != null) {
        transport.onlineRecovery!!.executeHttp(
            request,
            { body -> transport.json.decodeFromString(ApiEnvelope.serializer(FileUploadAuthorizationPayload.serializer()), body).data },
            { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) }
        )
    } else {
        transport.executeBufferedWithReadRetry(request)
    }
    if (!response.isSuccessful) {
        // Failures to decode the error body are dropped, so the code falls back to HTTP_<status>,
        // for example HTTP_503 for a bare 503.
        val apiError = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
        throw ApiException(
            code = apiError?.error?.code ?: "HTTP_${response.code}",
            message = apiError?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = apiError?.requestId ?: response.requestId,
            openTaskCount = apiError?.error?.details?.openTaskCount,
            paymentMethod = apiError?.error?.details?.paymentMethod,
            requiredAmount = apiError?.error?.details?.requiredAmount,
            availableAmount = apiError?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis
        )
    }
    return try {
        transport.json.decodeFromString(ApiEnvelope.serializer(FileUploadAuthorizationPayload.serializer()), response.body).data
    } catch (cause: SerializationException) {
        throw ApiResponseException(cause)
    }
    } catch (cause: ApiException) {
        // A busy or lost interlock rejects the payment window token, except on the lock path
        // itself.
        if (cause.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (includeToken) transport.cancellationBoundary?.rejected(cancellationIdentity, cause)
        throw cause
    } catch (cause: ApiResponseException) {
        throw cause
    } catch (cause: IOException) {
        // If the scope is no longer active, this throws its cancellation instead of wrapping the
        // IOException.
        cancellationScope.coroutineContext.ensureActive()
        throw ApiNetworkException(cause)
    } finally {
        ImageTransferProgress.end(imageTransfer)
    }
}
