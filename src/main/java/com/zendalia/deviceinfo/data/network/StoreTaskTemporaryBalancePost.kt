/*
 * Posts one store task temporary balance request and returns the decoded result data, or throws an
 * API, response or network exception. Protected calls first register with the cancellation
 * boundary, then carry a bearer token and the payment window binding. They go through online
 * recovery when it is configured, and other calls use a buffered execute with read retry. Any
 * image transfer progress stage begun here is always ended in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.storeTaskTemporaryBalancePost(
    protected: Boolean,
    transport: EggApiTransport,
    request: Request.Builder,
): StoreTaskTemporaryBalanceResultPayload {
    // This stays null unless the call is protected and a cancellation boundary exists, and
    // rejected() then receives null.
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (protected) {
        transport.cancellationBoundary?.let { boundary ->
            cancellationIdentity = boundary.beforeRequest(request.build().url.encodedPath)
        }
    }
    if (protected) {
        // A missing token fails before any network work as a 401 UNAUTHORIZED error.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        request.header("Authorization", "Bearer $token")
        request.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(request)
    }
    attachSupportDeviceContext(request, transport.deviceContextProvider)
    val httpRequest = request.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Business writes are refused while offline when online recovery is configured.
    if (protected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !httpRequest.url.encodedPath.endsWith("/resolve")
    ) {
        // Read requests and paths ending in /resolve still go out while offline.
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val progressState = ImageTransferProgress.stage(httpRequest.url.encodedPath)
        ?.let(ImageTransferProgress::begin)
    try {
        // For unprotected calls, or with no online recovery, this falls back to
        // executeBufferedWithReadRetry.
        val response = transport.onlineRecovery?.takeIf { protected }?.executeHttp(
            httpRequest,
            ApiEnvelopeDecoder(transport, typeOf<StoreTaskTemporaryBalanceResultPayload>()),
            ReadRetryExecutor(transport),
        ) ?: transport.executeBufferedWithReadRetry(httpRequest)
        try {
            if (response.isSuccessful) {
                val payload =
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(StoreTaskTemporaryBalanceResultPayload.serializer()),
                        response.body,
                    )
                return payload.data
            }
            // If the body isn't an error envelope, error is null and the code becomes, for
            // example, HTTP_500 with the response's own request id.
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            val details = error?.error?.details
            throw ApiException(
                error?.error?.code ?: "HTTP_${response.code}",
                error?.error?.message ?: "服务器返回异常结果",
                response.code,
                error?.requestId ?: response.requestId,
                details?.openTaskCount,
                details?.paymentMethod,
                details?.requiredAmount,
                details?.availableAmount,
                response.retryAfterMillis,
            )
        } catch (exception: SerializationException) {
            // Only the success decode lands here, since the error decode is wrapped in
            // runCatching.
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // An interlock that is busy or lost drops the payment window token, except on the lock
        // request itself.
        if (exception.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST",
            ) && !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        // This passes unchanged, without token rejection or cancellation reporting.
        throw exception
    } catch (exception: IOException) {
        // A cancelled coroutine throws its cancellation here instead of reporting a network error.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(progressState)
    }
}
