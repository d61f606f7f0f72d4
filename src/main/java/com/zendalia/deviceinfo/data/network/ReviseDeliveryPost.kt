/*
 * Sends one JSON request for a customer delivery work item and returns the decoded payload,
 * turning every failure into ApiException, ApiResponseException or ApiNetworkException. Protected
 * calls carry the bearer token and interlock headers, refuse writes while offline, and go through
 * onlineRecovery when it is configured. Other calls use buffered execution with read retry. Image
 * transfer progress is always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

private suspend inline fun CoroutineScope.reviseDeliveryPost(
    protected: Boolean,
    transport: EggApiTransport,
    requestBuilder: Request.Builder,
): CustomerDeliveryWorkItemPayload {
    val cancellationBoundary = if (protected) transport.cancellationBoundary else null
    // The cancellation identity is taken from the path before any auth headers are added, and it
    // is handed back to rejected() when an ApiException occurs.
    val cancellationIdentity = cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath)
    if (protected) {
        // A missing token fails with 401 before any network I/O.
        val token = transport.tokenStore.load() ?: throw ApiException(
            code = "UNAUTHORIZED",
            message = "请先登录",
            statusCode = 401,
        )
        requestBuilder.header("Authorization", "Bearer $token")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    attachSupportDeviceContext(requestBuilder, transport.deviceContextProvider)
    val request = requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // The offline guard applies only to protected non-read requests that have onlineRecovery.
    // Reads and paths ending in /resolve are still sent.
    if (protected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
        )
    }
    // A null stage gives a null pass, and end(null) still runs in finally.
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferPass = transferStage?.let { ImageTransferProgress.begin(it) }
    return try {
        val response = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<CustomerDeliveryWorkItemPayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // A body that does not decode is ignored, so a 503 becomes code HTTP_503 with the
            // generic message.
            val error = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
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
        try {
            transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(response.body).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // Busy or lost interlock errors reject the payment window token, except on the lock
        // endpoint itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this throws CancellationException instead of reporting a
        // network error.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(transferPass)
    }
}
