/*
 * Runs one HTTP request for a tutorial page and decodes its JSON envelope into a TutorialPage.
 * Protected requests first pass the cancellation boundary, then get the stored bearer token and
 * payment interlock headers, and go through online recovery when it is configured. Other requests
 * use the buffered read-retry transport directly. Failures become ApiException,
 * ApiResponseException or ApiNetworkException, and image transfer progress is ended on every exit.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

import okhttp3.Request

internal suspend fun executeTutorialDetail(scope: CoroutineScope, protectedRequest: Boolean, transport: EggApiTransport, builder: Request.Builder): TutorialPage {
    // The boundary sees the path before any headers are added, and the identity it returns is
    // passed back to rejected() if an ApiException escapes.
    val networkIdentity = if (protectedRequest) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protectedRequest) {
        // A missing token fails with status 401 before any request is sent.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    val request = builder.build()
    // Protected writes are refused while offline, except resolve calls.
    if (
        protectedRequest &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    // Tracking starts only for paths that stage() maps to a stage; otherwise imageTransfer is null
    // and end() receives null.
    val imageTransfer = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        val response = if (protectedRequest && transport.onlineRecovery != null) {
            // Online recovery is given a decoder for the success body and a fallback that uses the
            // same buffered read retry.
            transport.onlineRecovery!!.executeHttp(
                request,
                { body -> transport.json.decodeFromString(ApiEnvelope.serializer(TutorialPage.serializer()), body).data },
                { transport.executeBufferedWithReadRetry(it) },
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An unreadable error body falls back to the HTTP status and the response's request id.
            val envelope = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
            val error = envelope?.error
            // Error details such as the open task count and payment amounts are copied into the
            // exception, and the retry delay comes from the response.
            throw ApiException(error?.code ?: "HTTP_${response.code}", error?.message ?: "服务器返回异常结果", response.code, envelope?.requestId ?: response.requestId, error?.details?.openTaskCount, error?.details?.paymentMethod, error?.details?.requiredAmount, error?.details?.availableAmount, response.retryAfterMillis)
        }
        return try {
            transport.json.decodeFromString(ApiEnvelope.serializer(TutorialPage.serializer()), response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // A busy or lost interlock rejects the payment window token, except on the lock endpoint
        // itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (protectedRequest) transport.cancellationBoundary?.rejected(networkIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws CancellationException instead of reporting a
        // network error.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTransfer)
    }
}
