/*
 * Sends one customer-delivery request and returns the decoded work-item payload, or throws an API,
 * response or network exception. Protected calls add a bearer token and payment-window binding,
 * may be refused while offline, and run through online recovery when it is present; an
 * image-transfer stage begun here is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import java.io.IOException
import okhttp3.Request

internal suspend fun postCustomerDeliveryPaymentMethod(
    protected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): CustomerDeliveryWorkItemPayload {
    // The boundary is taken before headers are added and is reported only on an ApiException;
    // unprotected calls carry null.
    val boundary = if (protected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protected) {
        // Protected calls with no stored token fail with 401 before any network work.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val apiRequest = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Offline protected writes get 409 unless the path ends in /resolve or is a business read;
    // without online recovery this check is skipped.
    if (
        protected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(apiRequest.method, apiRequest.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !apiRequest.url.encodedPath.endsWith("/resolve")
    ) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    val transferStage = ImageTransferProgress.stage(apiRequest.url.encodedPath)
    // transferId is non-null only when the path maps to a transfer stage.
    val transferId = transferStage?.let(ImageTransferProgress::begin)
    return try {
        // Recovery gets a success-body decoder and a fallback that uses the same buffered
        // read-retry path as direct calls.
        val response = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                apiRequest,
                { body -> transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(body).data },
                { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) },
            )
        } else {
            transport.executeBufferedWithReadRetry(apiRequest)
        }
        if (!response.isSuccessful) {
            // An unparsable error body leaves envelope null, so a plain-text 503 becomes code
            // HTTP_503 with the response's own request id.
            val envelope = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
            throw ApiException(
                envelope?.error?.code ?: "HTTP_${response.code}",
                envelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                envelope?.requestId ?: response.requestId,
                envelope?.error?.details?.openTaskCount,
                envelope?.error?.details?.paymentMethod,
                envelope?.error?.details?.requiredAmount,
                envelope?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        }
        try {
            transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(response.body).data
        } catch (cause: SerializationException) {
            throw ApiResponseException(cause)
        }
    } catch (cause: ApiException) {
        // Interlock busy or lost errors reject the payment-window token, except on the
        // purchase-payment-lock path itself.
        if (setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(cause.code) && !apiRequest.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (protected) transport.cancellationBoundary?.rejected(boundary, cause)
        throw cause
    } catch (cause: ApiResponseException) {
        // Response errors are passed on without being wrapped as network failures.
        throw cause
    } catch (cause: IOException) {
        // A cancelled coroutine throws cancellation here rather than an ApiNetworkException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(cause)
    } finally {
        ImageTransferProgress.end(transferId)
    }
}
