/*
 * Sends a bootstrap request through the transport and returns the decoded payload, adding bearer,
 * payment-interlock and device headers when the request is protected. Protected writes are refused
 * while offline unless the path ends with /resolve, and protected calls go through online recovery
 * when it is present. Failures surface as ApiException, ApiResponseException or
 * ApiNetworkException, and any image-transfer progress stage opened for the path is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import java.io.IOException

internal suspend fun postBootstrapPayload(
    protectedRequest: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
    scope: CoroutineScope
): BootstrapPayload {
    var activeCancellationIdentity: CancellationNetworkIdentity? = null
    // The cancellation identity is taken from the path before headers are added, so that a later
    // ApiException can be reported against it.
    if (protectedRequest) activeCancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    if (protectedRequest) {
        // A missing token fails with 401 before any network call is made.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store").build()
    // This offline check applies only to protected writes; read requests and paths ending in
    // /resolve still go out when OnlineNetworkState reports no network.
    if (protectedRequest && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    val progressStage = stage?.let { ImageTransferProgress.begin(it) }
    try {
        val response = if (protectedRequest && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                { responseBody -> transport.json.decodeFromString<ApiEnvelope<BootstrapPayload>>(responseBody).data },
                { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) }
            )
        } else transport.executeBufferedWithReadRetry(request)
        if (!response.isSuccessful) {
            // A body that is not a valid error envelope falls back to HTTP_<code> and to the
            // response's own request id.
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
                retryAfterMillis = response.retryAfterMillis
            )
        }
        return try {
            transport.json.decodeFromString<ApiEnvelope<BootstrapPayload>>(response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        val path = request.url.encodedPath
        // Interlock busy or lost errors drop the payment window token, except on the lock endpoint
        // itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !path.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (protectedRequest) transport.cancellationBoundary?.rejected(activeCancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, ensureActive throws cancellation instead of a network
        // error being reported.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressStage)
    }
}
