/*
 * Sends one store activity page request and returns the decoded payload, turning failures into
 * ApiException, ApiResponseException or ApiNetworkException. Protected calls register with the
 * cancellation boundary, add the bearer token and payment window binding, and are refused offline
 * unless they only read. Shared headers are added next. The request then goes through
 * onlineRecovery when it is present, or else through buffered execution with read retry.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.storeActivityPageExecute(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreActivityPagePayload {
    var boundaryId: CancellationNetworkIdentity? = null
    // The boundary sees the path before the auth headers are added, and the id it returns is
    // handed back to it if the call fails.
    if (isProtected) {
        transport.cancellationBoundary?.let { guard ->
            boundaryId = guard.beforeRequest(builder.build().url.encodedPath)
        }
    }
    if (isProtected) {
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
            .header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")

    val request = builder.build()
    // This check applies only when online recovery is configured. Availability that is false or
    // still null counts as offline, and paths ending in /resolve pass anyway.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        OnlineNetworkState.available.value != true &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferId = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        try {
            // Recovery gets both a decoder for the body and a callback that re-sends a request
            // through the same retrying executor.
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    { body ->
                        transport.json.decodeFromString(
                            ApiEnvelope.serializer(StoreActivityPagePayload.serializer()),
                            body,
                        ).data
                    },
                ) { repeatedRequest ->
                    transport.executeBufferedWithReadRetry(repeatedRequest)
                }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            return if (response.isSuccessful) {
                try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(StoreActivityPagePayload.serializer()),
                        response.body,
                    ).data
                } catch (error: SerializationException) {
                    // Wrapping the error here keeps decode failures out of the IOException branch,
                    // so they are not reported as network errors.
                    throw ApiResponseException(error)
                }
            } else {
                // If the error body does not parse, the code falls back to the status. For
                // example, a 503 gives the code HTTP_503 and uses the response's own request id.
                val error = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                throw ApiException(
                    code = error?.error?.code ?: "HTTP_${response.code}",
                    message = error?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = error?.requestId ?: response.requestId,
                    openTaskCount = error?.error?.details?.openTaskCount,
                    paymentMethod = error?.error?.details?.paymentMethod,
                    requiredAmount = error?.error?.details?.requiredAmount,
                    availableAmount = error?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
        } catch (error: ApiException) {
            // A busy or lost interlock drops the payment window token, except when the failing
            // call is the lock request itself.
            if (
                error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) transport.cancellationBoundary?.rejected(boundaryId, error)
            throw error
        } catch (error: ApiResponseException) {
            // Unreadable responses are passed on as they are, not as network failures.
            throw error
        } catch (error: IOException) {
            // This throws CancellationException if the coroutine was cancelled, so a cancelled
            // call is not reported as a network failure.
            coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        }
    } finally {
        // This runs on every exit, including errors, and gets a null id when no transfer was
        // started.
        ImageTransferProgress.end(transferId)
    }
}
