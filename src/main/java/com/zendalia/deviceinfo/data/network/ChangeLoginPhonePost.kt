/*
 * Sends a change-login-phone request through EggApiTransport and decodes an OwnerLoginPhoneResult
 * from the response envelope. Protected calls first register with the cancellation boundary, then
 * gain a bearer token and a payment-window binding, and are refused while offline unless they are
 * reads or resolve calls. The request runs through online recovery when present, otherwise through
 * buffered execution with read retry. Failures are mapped to ApiException, ApiResponseException or
 * ApiNetworkException, and the image-transfer progress permit is always released.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

private suspend fun EggApiTransport.changeLoginPhonePost(
    scope: CoroutineScope,
    isProtected: Boolean,
    builder: Request.Builder
): OwnerLoginPhoneResult {
    // The identity is taken from the builder's path before auth headers are added, and is handed
    // back to rejected() when an ApiException escapes.
    val cancellationIdentity = if (isProtected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (isProtected) {
        // This throw sits outside the try, so a missing token never reaches the cancellation
        // rejection below.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // For example, an offline protected POST ending in /phone fails here with 409 before any
    // network call.
    if (isProtected && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // The permit is null for paths with no transfer stage, and end() still receives it.
    val progressPermit = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                { json.decodeFromString<ApiEnvelope<OwnerLoginPhoneResult>>(it).data },
                { executeBufferedWithReadRetry(it) }
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // runCatching lets an unparsable error body fall back to HTTP_<status> and the generic
            // message.
            val error = runCatching { json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
            throw ApiException(
                code = error?.error?.code ?: "HTTP_${response.code}",
                message = error?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = error?.requestId ?: response.requestId,
                openTaskCount = error?.error?.details?.openTaskCount,
                paymentMethod = error?.error?.details?.paymentMethod,
                requiredAmount = error?.error?.details?.requiredAmount,
                availableAmount = error?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis
            )
        }
        return try {
            json.decodeFromString<ApiEnvelope<OwnerLoginPhoneResult>>(response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // A busy or lost interlock clears the payment window, except on the lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (isProtected) cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // A cancelled scope rethrows cancellation here, so it is not reported as a network
        // failure.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressPermit)
    }
}
