/*
 * Sends one API request and turns the reply into a typed result or an exception. Protected calls
 * first register with the cancellation boundary, then add a bearer token and payment-interlock
 * headers, and may be refused while offline. Every call then gets device context and fixed
 * headers. Progress tracking for image paths wraps the send, and failures are mapped to
 * ApiException, ApiResponseException or ApiNetworkException.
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

private suspend inline fun <reified T> CoroutineScope.executeBlock(
    transport: EggApiTransport,
    protected: Boolean,
    requestBuilder: Request.Builder,
): T {
    // The identity is taken from the path before any headers are added, and is handed back to
    // rejected when the call fails with an ApiException.
    val cancellationIdentity = if (protected) {
        transport.cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // Without a stored token the call fails with status 401 before anything is sent.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        requestBuilder.header("Authorization", "Bearer $token")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    requestBuilder.attachSupportDeviceContext(transport.deviceContextProvider)

    val request = requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()

    // Offline, protected non-read calls are refused with 409 unless the path ends in /resolve;
    // this gate applies only when onlineRecovery is configured.
    if (
        protected &&
        transport.onlineRecovery != null &&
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

    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    // Null when the path has no image stage; end still runs in finally with that value.
    val transferToken = stage?.let { ImageTransferProgress.begin(it) }
    try {
        // With onlineRecovery, protected calls go through it with the transport's log and read
        // callbacks; all others use the buffered read-retry path.
        val response = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<JsonElement>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            try {
                return transport.json.decodeFromString<ApiEnvelope<T>>(response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        }
        // The error body is parsed best effort; for example, a 502 with a non-JSON body gives code
        // HTTP_502 and the generic message.
        val errorBody = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
        }.getOrNull()
        throw ApiException(
            code = errorBody?.error?.code ?: "HTTP_${response.code}",
            message = errorBody?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = errorBody?.requestId ?: response.requestId,
            openTaskCount = errorBody?.error?.details?.openTaskCount,
            paymentMethod = errorBody?.error?.details?.paymentMethod,
            requiredAmount = errorBody?.error?.details?.requiredAmount,
            availableAmount = errorBody?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (exception: ApiException) {
        // An interlock busy or lost error drops the payment window token, except on the lock
        // endpoint itself.
        if (
            exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        // Unreadable responses are passed on as they are, not reported as network failures.
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled this throws its cancellation instead, so a cancelled call
        // is not reported as a network failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
