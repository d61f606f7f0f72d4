/*
 * Sends one customer quick-collection request and returns either the decoded data or a typed
 * exception. Protected calls register with the cancellation boundary, attach the stored token and
 * payment-window headers, and may refuse writes while offline. Failures update the payment-window
 * token and boundary before rethrowing, and image-transfer progress is always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

private suspend fun CoroutineScope.postCustomerQuickCollection(
    transport: EggApiTransport,
    isProtected: Boolean,
    builder: Request.Builder
): CustomerQuickCollectionPayload {
    // Identity comes from the path before any headers are added; it is null for unprotected calls
    // or when no boundary exists, and is handed back on ApiException.
    val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (isProtected) {
        // A missing token throws 401 before sending; it is outside the try, so the boundary is not
        // told.
        val accessToken = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // The offline check applies only to protected, recovery-backed, non-read requests whose path
    // does not end in /resolve.
    if (isProtected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    val transferSnapshot = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)

    try {
        // With online recovery, the buffered retry executor is passed to it as a function
        // reference.
        val response = if (isProtected && transport.onlineRecovery != null) transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<CustomerQuickCollectionPayload>()), ReadRetryExecutor(transport)) else transport.executeBufferedWithReadRetry(request)

        if (response.isSuccessful) {
            try {
                // A malformed success body becomes ApiResponseException, which the later catch
                // rethrows unchanged.
                return transport.json.decodeFromString<ApiEnvelope<CustomerQuickCollectionPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }

        // An unreadable error body is ignored, so a 502 with plain text yields code HTTP_502 and
        // the response's request id.
        val payload = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
        }.getOrNull()
        throw ApiException(
            code = payload?.error?.code ?: "HTTP_${response.code}",
            message = payload?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = payload?.requestId ?: response.requestId,
            openTaskCount = payload?.error?.details?.openTaskCount,
            paymentMethod = payload?.error?.details?.paymentMethod,
            requiredAmount = payload?.error?.details?.requiredAmount,
            availableAmount = payload?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis
        )
    } catch (error: ApiException) {
        // This applies to unprotected calls too.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // A cancelled coroutine rethrows cancellation here instead of reporting a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferSnapshot)
    }
}
