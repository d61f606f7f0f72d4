/*
 * Sends one quick-task confirmation and returns the decoded CustomerQuickTaskContext. Protected
 * calls first notify the cancellation boundary, require a stored token and add auth and
 * payment-interlock headers. Offline business writes are refused before any network work.
 * Execution goes through onlineRecovery when present, otherwise through buffered read retry.
 * Non-success responses become ApiException built from the error envelope, and image progress is
 * always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun confirmCustomerQuickTaskExecute(
    protected: Boolean,
    transport: EggApiTransport,
    requestBuilder: Request.Builder
): CustomerQuickTaskContext {
    val boundary = if (protected) {
        // The boundary value returned here is handed back to the boundary if the call is rejected
        // later.
        transport.cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath)
    } else {
        null
    }
    val accessToken = if (protected) {
        // A missing token fails with 401 before anything is sent, so unprotected calls never need
        // a token.
        transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
    } else {
        null
    }
    if (accessToken !== null) {
        requestBuilder.header("Authorization", "Bearer $accessToken")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    requestBuilder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request = requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Passes for unprotected calls, no recovery, read requests, an available network or paths
    // ending in /resolve; any other offline write throws 409.
    fun interceptOfflineProtectedBusinessRequest() {
        if (
            !protected ||
            transport.onlineRecovery == null ||
            isBusinessReadRequest(request.method, request.url.encodedPath) ||
            OnlineNetworkState.available.value ||
            request.url.encodedPath.endsWith("/resolve")
        ) {
            return
        }
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    interceptOfflineProtectedBusinessRequest()
    fun decodeQuickTaskContext(raw: String) = transport.json.decodeFromString(
        ApiEnvelope.serializer(CustomerQuickTaskContext.serializer()),
        raw
    ).data
    val imageProgressStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageProgressToken = imageProgressStage?.let(ImageTransferProgress::begin)
    try {
        // Recovery gets both the decoder and a retry executor so it can replay the request itself.
        val decoded = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                { raw -> decodeQuickTaskContext(raw) },
                { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) }
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!decoded.isSuccessful) {
            // runCatching stops a malformed error body from hiding the status; the fields then
            // fall back, so a 503 gives code HTTP_503.
            val error = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), decoded.body) }.getOrNull()
            throw ApiException(
                error?.error?.code ?: "HTTP_${decoded.code}",
                error?.error?.message ?: "服务器返回异常结果",
                decoded.code,
                error?.requestId ?: decoded.requestId,
                error?.error?.details?.openTaskCount,
                error?.error?.details?.paymentMethod,
                error?.error?.details?.requiredAmount,
                error?.error?.details?.availableAmount,
                decoded.retryAfterMillis
            )
        }
        return try {
            decodeQuickTaskContext(decoded.body)
        } catch (error: SerializationException) {
            // A success status with an undecodable body is wrapped here and rethrown untouched by
            // the catch below.
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // A busy or lost interlock rejects the payment window token, except on the lock request
        // itself.
        if (
            setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(error.code) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            transport.cancellationBoundary?.rejected(boundary, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // Throws CancellationException if the coroutine was cancelled, so cancellation is not
        // reported as a network failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageProgressToken)
    }
}
