/*
 * Sends one store payment request and returns the `data` object of the success envelope, turning
 * each failure into a typed exception. Protected calls are admitted at the cancellation boundary,
 * carry the bearer token and the payment-window binding, and non-read protected calls are refused
 * while offline. The request goes through online recovery when it is configured, otherwise through
 * buffered execution with read retry. Image transfer progress is begun before sending and ended in
 * `finally`.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

suspend fun EggApiTransport.executeStorePaymentRequest(
    isProtected: Boolean,
    builder: Request.Builder
): JsonObject = coroutineScope {
    var admission: CancellationNetworkIdentity? = null
    if (isProtected) {
        // The builder is built here only to read the path before the auth headers are added; the
        // admission is handed back to the boundary if an `ApiException` follows.
        admission = cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (isProtected) {
        // A missing token fails with 401 before any network call is made.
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
    // The offline refusal applies only to protected, non-read requests with recovery configured;
    // paths ending in `/resolve` are always let through.
    if (
        isProtected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val token = imageStage?.let(ImageTransferProgress::begin)

    try {
        val response = if (isProtected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(this@executeStorePaymentRequest, typeOf<JsonObject>()),
                ReadRetryExecutor(this@executeStorePaymentRequest)
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An unparseable error body leaves the envelope null, so the code falls back to
            // `HTTP_<status>`, a generic message and the response's own request id.
            val envelope = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
            throw ApiException(
                envelope?.error?.code ?: "HTTP_${response.code}",
                envelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                envelope?.requestId ?: response.requestId,
                envelope?.error?.details?.openTaskCount,
                envelope?.error?.details?.paymentMethod,
                envelope?.error?.details?.requiredAmount,
                envelope?.error?.details?.availableAmount,
                response.retryAfterMillis
            )
        }
        try {
            json.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), response.body).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // Interlock failures drop the payment window token unless the lock request itself failed
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            cancellationBoundary?.rejected(admission, exception)
        }
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // This rethrows cancellation if the coroutine was cancelled, so a cancelled call is not
        // reported as `ApiNetworkException`.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        // The token is null for paths without an image stage, and `end` is still called.
        ImageTransferProgress.end(token)
    }
}
