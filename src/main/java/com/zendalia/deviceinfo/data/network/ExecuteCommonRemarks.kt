/*
 * Sends one API request and decodes a successful body as CommonRemarks. Protected calls get a
 * write intent, the stored bearer token and the payment-window binding, and non-read writes are
 * refused while offline. The call runs through online recovery when present, otherwise directly
 * with read retry. Error bodies become ApiException, which also notifies the payment token and the
 * cancellation boundary.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.CommonRemarks
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.executeCommonRemarks(
    scope: CoroutineScope,
    protected: Boolean,
    builder: Request.Builder,
): CommonRemarks {
    // The intent is taken before any headers are set and is handed back to rejected if the call
    // fails with an ApiException.
    val writeIntent = if (protected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protected) {
        // A missing token fails locally with a 401 before anything is sent.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    val request = builder.build()
    // Only protected writes are blocked offline. Reads and paths ending in /resolve still go out.
    if (protected && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferId = transferStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(this@executeCommonRemarks, typeOf<CommonRemarks>())) { executeBufferedWithReadRetry(it) }
        } else executeBufferedWithReadRetry(request)
        if (response.isSuccessful) {
            try {
                return json.decodeFromString(ApiEnvelope.serializer(CommonRemarks.serializer()), response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        }
        // If the error body can't be parsed, the HTTP status is used instead, so a bare 503 gives
        // the code HTTP_503.
        val error = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
        throw ApiException(
            code = error?.error?.code ?: "HTTP_${response.code}",
            message = error?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = error?.requestId ?: response.requestId,
            openTaskCount = error?.error?.details?.openTaskCount,
            paymentMethod = error?.error?.details?.paymentMethod,
            requiredAmount = error?.error?.details?.requiredAmount,
            availableAmount = error?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (exception: ApiException) {
        // A busy or lost interlock rejects the payment window, except on the lock request itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (protected) cancellationBoundary?.rejected(writeIntent, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // Rethrows cancellation if the scope was cancelled, so it is not reported as a network
        // failure.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        // Runs on every exit, even when no transfer stage matched and the id is null.
        ImageTransferProgress.end(transferId)
    }
}
