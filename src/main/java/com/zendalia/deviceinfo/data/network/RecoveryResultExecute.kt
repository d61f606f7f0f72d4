/*
 * Sends one recovery-analysis request and returns the decoded payload, turning each failure into
 * an API, response or network exception. For protected requests it first gets a cancellation
 * identity from the boundary, then adds the bearer token and interlock headers. It sends the
 * request through online recovery when that is set, or else straight to the buffered read-retry
 * executor. Image transfer progress begins before sending and is ended in the finally block on
 * every path.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.executeRecoveryRequest(
    transport: EggApiTransport,
    protectedRequest: Boolean,
    builder: Request.Builder,
): RecoveryAnalysisPayload {
        // Stays null unless a protected request has a cancellation boundary, and this same value
        // is later passed to rejected().
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (protectedRequest) {
            transport.cancellationBoundary?.let { boundary ->
                val path = builder.build().url.encodedPath
                cancellationIdentity = boundary.beforeRequest(path)
            }
        }
        if (protectedRequest) {
            // A missing token fails with HTTP 401 before any headers are added or any network work
            // starts.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Offline blocking applies only to protected, non-read requests when online recovery is
        // set. For example, a protected POST to a path ending in "/resolve" still goes ahead while
        // offline.
        if (
            protectedRequest &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // stage returns null for paths with no transfer stage, so imageTransfer may be null when
        // it reaches end().
        val imageTransfer = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            val response = if (protectedRequest && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<RecoveryAnalysisPayload>())) {
                    transport.executeBufferedWithReadRetry(it)
                }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            // A successful body must be an envelope around RecoveryAnalysisPayload, and only its
            // data field is returned.
            if (response.isSuccessful) {
                return try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(RecoveryAnalysisPayload.serializer()),
                        response.body,
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            }
            // Parsing the error body is best-effort. If it fails, a 503 gets the code "HTTP_503",
            // and the request id comes from the response itself.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                code = envelope?.error?.code ?: "HTTP_${response.code}",
                message = envelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = envelope?.requestId ?: response.requestId,
                openTaskCount = envelope?.error?.details?.openTaskCount,
                paymentMethod = envelope?.error?.details?.paymentMethod,
                requiredAmount = envelope?.error?.details?.requiredAmount,
                availableAmount = envelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        } catch (error: ApiException) {
            // A busy or lost interlock rejects the payment window token, except on the lock
            // endpoint's own path.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protectedRequest) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            // Response decoding failures pass through without being wrapped as network errors.
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, ensureActive throws a cancellation exception in
            // place of the wrapped network error.
            this.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(imageTransfer)
        }
}
