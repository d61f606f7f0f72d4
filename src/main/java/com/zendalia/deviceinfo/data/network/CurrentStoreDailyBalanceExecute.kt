/*
 * Sends one store daily balance request and returns the decoded payload. For protected calls, it
 * first registers the path with the cancellation boundary and adds the bearer token and interlock
 * headers. It also refuses non-read submissions while offline. The request then goes through
 * online recovery when that is configured, or through a buffered read-retry otherwise. A
 * non-success response becomes ApiException, bad JSON becomes ApiResponseException and IO failure
 * becomes ApiNetworkException, while image transfer progress is always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun currentStoreDailyBalanceExecute(
    initialBuilder: Request.Builder,
    protected: Boolean,
    coroutineScope: CoroutineScope,
    transport: EggApiTransport
): StoreDailyBalancePayload {
    // The identity is taken before any header is added and is null when the call is unprotected or
    // has no boundary; the same value is passed back on rejection.
    val identity = if (protected) {
        transport.cancellationBoundary?.let {
            val requestPath = initialBuilder.build().url.encodedPath
            it.beforeRequest(requestPath)
        }
    } else null
    if (protected) {
        // A missing token fails with status 401 before any network work or progress tracking
        // starts.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        initialBuilder.header("Authorization", "Bearer $token")
        initialBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(initialBuilder)
    }
    attachSupportDeviceContext(initialBuilder, transport.deviceContextProvider)
    val request = initialBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Only protected, non-read requests with recovery configured are blocked offline, and paths
    // ending in /resolve still pass.
    if (
        protected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferId = transferStage?.let(ImageTransferProgress::begin)
    return try {
        val response = if (protected && transport.onlineRecovery != null) {
            // With recovery, the final send goes through executeCurrentStoreDailyBalanceRequest, so both
            // branches end in executeBufferedWithReadRetry.
            transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<StoreDailyBalancePayload>())) { executeCurrentStoreDailyBalanceRequest(it, transport) }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            val envelope = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
            // Example: a 503 response with an unparseable body yields code HTTP_503 and the
            // generic message.
            val code = envelope?.error?.code ?: "HTTP_${response.code}"
            val message = envelope?.error?.message ?: "服务器返回异常结果"
            throw ApiException(
                code,
                message,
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
            transport.json.decodeFromString<ApiEnvelope<StoreDailyBalancePayload>>(response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Interlock busy or lost errors drop the bound payment window token, except on the lock
        // endpoint itself.
        if (
            error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            transport.cancellationBoundary?.rejected(identity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the scope was cancelled, cancellation is rethrown instead of a network error.
        coroutineScope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferId)
    }
}
