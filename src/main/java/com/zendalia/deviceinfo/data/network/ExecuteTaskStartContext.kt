/*
 * Sends one API request and returns the data object from its JSON envelope on success. Protected
 * calls get the stored bearer token, payment interlock headers and a cancellation boundary
 * identity, while all calls get device context and no-store JSON headers. Failures surface as an
 * ApiException built from the error envelope, an ApiResponseException for an unreadable success
 * body, or an ApiNetworkException for I/O errors, and image transfer progress is begun before the
 * call and ended after it.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

internal suspend fun CoroutineScope.executeTaskStartContext(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): JsonObject? {
    // identity stays null for unprotected calls and is passed back to rejected() when the call
    // fails with an ApiException.
    val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (isProtected) {
        val access = transport.tokenStore.load()
        if (access != null) {
            builder.header("Authorization", "Bearer $access")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        } else {
            // A protected call with no stored token fails as a 401 before anything is sent.
            throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
        }
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    builder.header("Accept", "application/json")
    builder.header("X-Employee-Access-Protocol", "1")
    builder.header("Cache-Control", "no-store")
    val request = builder.build()
    // Example: a protected POST to a non-read path while offline throws 409 here instead of being
    // sent, but a path ending in /resolve still goes out.
    if (isProtected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null,
        )
    }
    val phase = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransfer = phase?.let { ImageTransferProgress.begin(it) }

    try {
        // When onlineRecovery exists, protected calls go through it with both executors; otherwise
        // the read-retry executor runs directly.
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<JsonObject>()), transport::executeBufferedWithReadRetry)
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            val data = try {
                transport.json.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
            return data
        }
        // runCatching lets an unparsable error body fall back to defaults, so a bare 502 yields
        // code HTTP_502 and the response's own request id.
        val errorEnvelope = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
        throw ApiException(
            code = errorEnvelope?.error?.code ?: "HTTP_${response.code}",
            message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = errorEnvelope?.requestId ?: response.requestId,
            openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
            paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
            requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
            availableAmount = errorEnvelope?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (error: ApiException) {
        // Interlock failures clear the window token, except when the request was to the lock
        // endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled this throws cancellation instead of reporting a network
        // failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        // Runs on every exit; imageTransfer is null when the path matched no transfer stage.
        ImageTransferProgress.end(imageTransfer)
    }
}
