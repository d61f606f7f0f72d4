/*
 * Builds, sends and decodes one API call and returns the envelope's JSON data. A protected call
 * first registers its path with the cancellation boundary, then requires a stored token and adds
 * auth, interlock-protocol and payment-window headers. Every call gets device context and common
 * headers. Protected calls go through online recovery when it is configured; all others go
 * straight to the buffered executor. Non-success responses become ApiException, decode failures
 * ApiResponseException and I/O failures ApiNetworkException, and any image progress that was
 * started is ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.collections.setOf
import kotlin.text.endsWith
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

internal suspend fun execute(transport: EggApiTransport, protected: Boolean, builder: Request.Builder): JsonObject {
    var cancellationState: CancellationNetworkIdentity? = null
    if (protected) {
        // Built before the auth headers are added, and only its path is used; the returned state
        // is passed back to rejected() if the call fails with an ApiException.
        cancellationState = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (protected) {
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val finalRequest = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Offline writes are refused up front; reads and resolve calls may still go through.
    if (protected && transport.onlineRecovery != null && !isBusinessReadRequest(finalRequest.method, finalRequest.url.encodedPath) && !OnlineNetworkState.available.value && !finalRequest.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // Null when the path has no image stage, and that null is still passed to end() in finally.
    val imageProgressId = ImageTransferProgress.stage(finalRequest.url.encodedPath)?.let {
        ImageTransferProgress.begin(it)
    }
    try {
        val result = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                finalRequest,
                { body -> decodeSessionBody(transport, body) },
                { executeSessionRequest(transport, it) },
            )
        } else {
            executeSessionRequest(transport, finalRequest)
        }
        if (!result.isSuccessful) {
            // If the error body doesn't parse, the code falls back to HTTP_<status>, such as
            // HTTP_503, and the request id comes from the response itself.
            val envelope = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(result.body) }.getOrNull()
            throw ApiException(
                envelope?.error?.code ?: "HTTP_${result.code}",
                envelope?.error?.message ?: "服务器返回异常结果",
                result.code,
                envelope?.requestId ?: result.requestId,
                envelope?.error?.details?.openTaskCount,
                envelope?.error?.details?.paymentMethod,
                envelope?.error?.details?.requiredAmount,
                envelope?.error?.details?.availableAmount,
                result.retryAfterMillis,
            )
        }
        return try {
            decodeSessionBody(transport, result.body)
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // A lost or busy payment interlock invalidates the bound payment window, except for the lock call itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !finalRequest.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            transport.cancellationBoundary?.rejected(cancellationState, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // Throws the coroutine's cancellation instead when the coroutine was cancelled, so a
        // cancelled call isn't reported as a network failure.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageProgressId)
    }
}
