/*
 * Sends one API request and returns the decoded `data` of its response envelope, or throws.
 * Protected calls first get an identity from `cancellationBoundary`, the stored bearer token and
 * payment-window headers, and may be refused while offline. They go through `onlineRecovery` when
 * it is set, and every other call goes through `executeBufferedWithReadRetry`. Failures map to
 * `ApiException`, `ApiResponseException` or `ApiNetworkException`, and the image-transfer progress
 * token is always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonElement
import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun <T> EggApiTransport.execute(
    isProtected: Boolean,
    builder: Request.Builder,
    deserializer: KSerializer<T>,
): T = coroutineScope {
    val identity = if (isProtected) {
        // The identity is taken before any headers are added, using only the path, and is null for
        // unprotected calls; it is later handed to `rejected()`.
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else null
    if (isProtected) {
        // A missing token throws a 401 before any network call, and because it happens outside the
        // try, `rejected()` is not called.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Only protected, non-read requests are blocked offline when `onlineRecovery` exists; paths
    // ending in "/resolve" still go out.
    if (isProtected && onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    // `stage` may return null, so `transferToken` can be null, and `end()` still receives it in
    // finally.
    val transferToken = ImageTransferProgress.stage(request.url.encodedPath)?.let { ImageTransferProgress.begin(it) }
    try {
        val response = if (isProtected && onlineRecovery != null) {
            // The first callback validates a recovered response body, the second re-sends the request.
            onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(this@execute, typeOf<JsonElement>()),
                ReadRetryExecutor(this@execute)
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // A body that is not an error envelope yields null, so a 502 with any other body
            // becomes code "HTTP_502" with the generic message.
            val errorEnvelope = runCatching { json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
            throw ApiException(
                errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                errorEnvelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                errorEnvelope?.requestId ?: response.requestId,
                errorEnvelope?.error?.details?.openTaskCount,
                errorEnvelope?.error?.details?.paymentMethod,
                errorEnvelope?.error?.details?.requiredAmount,
                errorEnvelope?.error?.details?.availableAmount,
                response.retryAfterMillis
            )
        }
        try {
            val envelope = json.decodeFromString(ApiEnvelope.serializer(deserializer), response.body)
            envelope.data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (exception: ApiException) {
        // Interlock errors reject the payment window token, except when the failing call is the
        // lock request itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) cancellationBoundary?.rejected(identity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this rethrows cancellation instead of reporting an IO
        // failure as a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
