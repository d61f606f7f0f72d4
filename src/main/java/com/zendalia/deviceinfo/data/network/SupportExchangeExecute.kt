/*
 * Sends one JSON API request through EggApiTransport and returns the `data` field of the response
 * envelope as T, turning any error response into ApiException. For protected calls, it adds a
 * bearer token and payment-window binding and reports rejections to the cancellation boundary.
 * When online recovery is configured, protected calls run through it, and it can save a refreshed
 * token. Any image-transfer progress begun for the path is ended on every exit.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonElement
import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend inline fun <reified T> CoroutineScope.supportExchangeExecute(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): T {
    // The boundary identity is taken from a build made before any headers are added, and it is
    // reused later only if the request is rejected.
    val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (isProtected) {
        // A missing stored token fails with 401 before any network work starts.
        val accessToken = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Offline, this refuses protected requests that isBusinessReadRequest does not treat as reads,
    // except paths ending in /resolve.
    if (isProtected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val path = request.url.encodedPath
    val stage = ImageTransferProgress.stage(path)
    // The token is null when the path has no transfer stage, and end is still called with it.
    val progressToken = stage?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<JsonElement>())) {
                    preparedRequest -> transport.executeBufferedWithReadRetry(preparedRequest)
            }
        } else transport.executeBufferedWithReadRetry(request)
        if (response.isSuccessful) {
            val value = try {
                transport.json.decodeFromString<ApiEnvelope<T>>(response.body).data
            } catch (exception: SerializationException) {
                // A body that cannot be decoded skips the payment-window and boundary handling
                // below.
                throw ApiResponseException(exception)
            }
            ImageTransferProgress.end(progressToken)
            return value
        }
        // An unreadable error body is ignored, so a bare 503 becomes code "HTTP_503". The
        // ApiException thrown here is caught just below.
        val error = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
        throw ApiException(
            error?.error?.code ?: "HTTP_${response.code}",
            error?.error?.message ?: "服务器返回异常结果",
            response.code,
            error?.requestId ?: response.requestId,
            error?.error?.details?.openTaskCount,
            error?.error?.details?.paymentMethod,
            error?.error?.details?.requiredAmount,
            error?.error?.details?.availableAmount,
            response.retryAfterMillis,
        )
    } catch (apiFailure: ApiException) {
        try {
            // A busy or lost payment interlock invalidates the bound payment window, except for the lock request itself.
            if (apiFailure.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !path.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (isProtected) transport.cancellationBoundary?.rejected(identity, apiFailure)
            throw apiFailure
        } finally {
            ImageTransferProgress.end(progressToken)
        }
    } catch (responseFailure: ApiResponseException) {
        ImageTransferProgress.end(progressToken)
        throw responseFailure
    } catch (networkFailure: IOException) {
        try {
            // If the coroutine was cancelled, this throws cancellation instead of reporting a
            // network error.
            coroutineContext.ensureActive()
            throw ApiNetworkException(networkFailure)
        } finally {
            ImageTransferProgress.end(progressToken)
        }
    } catch (failure: Throwable) {
        ImageTransferProgress.end(progressToken)
        throw failure
    }
}
