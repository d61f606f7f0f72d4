/*
 * Sends one client request post and returns the decoded resolution data. Protected calls add a
 * bearer token, interlock headers and a cancellation snapshot, and may be refused while offline.
 * The request runs through online recovery when it is configured, and through the buffered retry
 * executor otherwise. Failures leave as ApiException for server errors, ApiResponseException for
 * bodies that cannot be decoded, or ApiNetworkException for I/O errors.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.OnlineRequestResolution
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.resolveClientRequestPost(
    protected: Boolean,
    builder: Request.Builder,
): OnlineRequestResolution {
        // The snapshot is taken before any headers are added and is handed back to rejected when
        // an ApiException escapes.
        val cancellationSnapshot = if (protected) {
            cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (protected) {
            // A missing token throws a 401 before anything is sent.
            builder.header("Authorization", "Bearer ${tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)}")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(deviceContextProvider)
        val httpRequest = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Protected writes fail fast with 409 while offline, unless they are business reads or the
        // path ends in "/resolve"; this check only applies when onlineRecovery exists.
        if (
            protected &&
            onlineRecovery != null &&
            !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !httpRequest.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // The stage may be null, and the finally block ends it on every exit path.
        val imageStage = ImageTransferProgress.stage(httpRequest.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            val response = if (protected && onlineRecovery != null) {
                onlineRecovery!!.executeHttp(
                    httpRequest,
                    { json.decodeFromString(ApiEnvelope.serializer(OnlineRequestResolution.serializer()), it).data },
                    { executeBufferedWithReadRetry(it) },
                )
            } else {
                executeBufferedWithReadRetry(httpRequest)
            }
            val body = response.body
            // The error body is parsed leniently; if parsing fails, a 503 yields code "HTTP_503".
            if (!response.isSuccessful) {
                val error = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), body) }.getOrNull()
                val errorDetails = error?.error?.details
                throw ApiException(
                    error?.error?.code ?: "HTTP_${response.code}",
                    error?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    error?.requestId ?: response.requestId,
                    errorDetails?.openTaskCount,
                    errorDetails?.paymentMethod,
                    errorDetails?.requiredAmount,
                    errorDetails?.availableAmount,
                    response.retryAfterMillis,
                )
            }
            // Wrapping the SerializationException keeps decode failures out of the IOException
            // branch.
            return try {
                json.decodeFromString(
                    ApiEnvelope.serializer(OnlineRequestResolution.serializer()),
                    body,
                ).data
            } catch (cause: SerializationException) {
                throw ApiResponseException(cause)
            }
        } catch (cause: ApiException) {
            // Busy or lost interlock codes reject the window token, except on the lock endpoint
            // itself.
            if (cause.code in PAYMENT_INTERLOCK_CODES && !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (protected) cancellationBoundary?.rejected(cancellationSnapshot, cause)
            throw cause
        } catch (cause: ApiResponseException) {
            // Malformed responses are passed on as they are, not reported as network failures.
            throw cause
        } catch (cause: IOException) {
            // A cancelled coroutine rethrows cancellation here instead of reporting a network
            // failure.
            currentCoroutineContext().ensureActive()
            throw ApiNetworkException(cause)
        } finally {
            ImageTransferProgress.end(imageStage)
        }
}

private val PAYMENT_INTERLOCK_CODES = setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST")
