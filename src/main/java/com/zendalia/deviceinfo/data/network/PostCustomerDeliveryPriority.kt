/*
 * Sends a delivery-priority request and returns the decoded task payload. Protected calls first
 * notify the cancellation boundary, then attach the stored bearer token and payment-window
 * binding, and every call gets device context and fixed headers. The request runs through online
 * recovery when present, otherwise through a buffered read-retry. A non-success status becomes an
 * ApiException built from the error envelope. On failure the payment window may be released and
 * the cancellation boundary is told, and image-transfer progress is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.postCustomerDeliveryPriority(
    scope: CoroutineScope,
    protected: Boolean,
    requestBuilder: Request.Builder,
): CustomerDeliveryTaskPayload {
    val identity = if (protected) {
        cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // A missing token fails with status 401 before any network traffic.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        requestBuilder.header("Authorization", "Bearer $token")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    attachSupportDeviceContext(requestBuilder, deviceContextProvider)
    val request = requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Protected writes are refused while offline, except paths ending in /resolve; reads and calls
    // without online recovery go ahead.
    if (
        protected &&
        onlineRecovery != null &&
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
    // Paths with no transfer stage yield a null token, and end still receives that null in
    // finally.
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferToken = transferStage?.let(ImageTransferProgress::begin)
    return try {
        val protectedResponse = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                { body -> json.decodeFromString<ApiEnvelope<CustomerDeliveryTaskPayload>>(body).data },
                { executeBufferedWithReadRetry(it) },
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!protectedResponse.isSuccessful) {
            // An unparseable error body falls back to code HTTP_<status>, for example HTTP_503,
            // with a generic message.
            val error = runCatching {
                json.decodeFromString<ApiErrorEnvelope>(protectedResponse.body)
            }.getOrNull()
            throw ApiException(
                code = error?.error?.code ?: "HTTP_${protectedResponse.code}",
                message = error?.error?.message ?: "服务器返回异常结果",
                statusCode = protectedResponse.code,
                requestId = error?.requestId ?: protectedResponse.requestId,
                openTaskCount = error?.error?.details?.openTaskCount,
                paymentMethod = error?.error?.details?.paymentMethod,
                requiredAmount = error?.error?.details?.requiredAmount,
                availableAmount = error?.error?.details?.availableAmount,
                retryAfterMillis = protectedResponse.retryAfterMillis,
            )
        }
        try {
            json.decodeFromString<ApiEnvelope<CustomerDeliveryTaskPayload>>(protectedResponse.body).data
        } catch (exception: SerializationException) {
            // The catch below rethrows this unchanged, so decode failures skip the interlock and
            // boundary handling.
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // Interlock-busy or interlock-lost errors drop the payment window token, except on the
        // lock endpoint itself.
        if (
            exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) cancellationBoundary?.rejected(identity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // A cancelled scope throws cancellation here instead of a network error.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
