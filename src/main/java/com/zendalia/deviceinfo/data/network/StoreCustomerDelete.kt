/*
 * Sends one store-customer request through the transport and turns the reply into a summary
 * payload or a typed exception. Authenticated calls first register with the cancellation boundary.
 * They then add the bearer token and payment-window binding, and every call gets device context
 * and fixed headers. Authenticated calls with online recovery run through its executeHttp with the
 * store-customer reader and recovery action; all others use a buffered read-retry call. Failures
 * surface as ApiException, ApiResponseException or ApiNetworkException, and image transfer
 * progress is ended on every path.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal suspend fun CoroutineScope.executeStoreCustomerDelete(
    transport: EggApiTransport,
    authenticated: Boolean,
    builder: Request.Builder,
): StoreCustomerSummaryPayload {
    // The encoded path is registered with the cancellation boundary before anything is sent. The
    // returned identity is null for anonymous calls and is handed back if the call is rejected.
    val cancellationIdentity = if (authenticated) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (authenticated) {
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
            .header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json").header("X-Employee-Access-Protocol", "1").header("Cache-Control", "no-store").build()
    val resilience = transport.onlineRecovery
    // Writes are refused up front while offline, but business reads and paths ending in /resolve
    // still go through.
    if (authenticated && resilience != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val uploadStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransfer = uploadStage?.let(ImageTransferProgress::begin)
    try {
        val body = if (authenticated && resilience != null) resilience.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<StoreCustomerSummaryPayload>()), ReadRetryExecutor(transport)) else transport.executeBufferedWithReadRetry(request)
        if (!body.isSuccessful) {
            // A body that is not a valid error envelope gives null, so the code falls back to
            // HTTP_ plus the status, for example HTTP_500.
            val envelope = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), body.body) }.getOrNull()
            throw ApiException(
                code = envelope?.error?.code ?: "HTTP_${body.code}",
                message = envelope?.error?.message ?: "服务器返回异常结果",
                statusCode = body.code,
                requestId = envelope?.requestId ?: body.requestId,
                openTaskCount = envelope?.error?.details?.openTaskCount,
                paymentMethod = envelope?.error?.details?.paymentMethod,
                requiredAmount = envelope?.error?.details?.requiredAmount,
                availableAmount = envelope?.error?.details?.availableAmount,
                retryAfterMillis = body.retryAfterMillis,
            )
        }
        return try {
            transport.json.decodeFromString(ApiEnvelope.serializer(StoreCustomerSummaryPayload.serializer()), body.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Interlock busy or lost errors drop the payment window token, except on the lock request
        // itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (authenticated) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of reporting a network
        // failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTransfer)
    }
}
