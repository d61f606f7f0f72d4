/*
 * Sends one request for pending customer profile changes and returns the decoded payload. Every
 * failure becomes an API, response or network exception. Protected calls first register with the
 * cancellation boundary, then get a bearer token and payment-window binding, and are blocked while
 * offline unless they are business reads or resolve paths. They go through online recovery when it
 * exists, and otherwise straight to the buffered retrying executor. Image-transfer progress starts
 * before sending and always ends in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * These rejection codes invalidate the current payment window token, unless the failing request is
 * the purchase payment lock itself.
 */
private val paymentWindowRejectionCodes = setOf(
    "PAYMENT_INTERLOCK_BUSY",
    "PAYMENT_INTERLOCK_LOST",
)

internal suspend fun EggApiTransport.executePendingCustomerProfileChanges(
    isProtected: Boolean,
    builder: Request.Builder
): PendingCustomerProfileChangesPayload {
    // The boundary sees the path before the token is attached. The identity it returns is used
    // again only when an ApiException ends a protected call.
    val cancellationIdentity = if (isProtected) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token fails as a 401 UNAUTHORIZED before any header is set or any request is
        // sent.
        val token = tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    val onlineRecovery = onlineRecovery
    // For example, a protected non-read call whose path ends in /resolve still goes out while
    // offline. A protected non-read call to any other path fails here with 409, before progress
    // tracking begins.
    if (
        isProtected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
    val progressSession = progressStage?.let(ImageTransferProgress::begin)
    try {
        val responseBody = try {
            val response = if (isProtected && onlineRecovery != null) {
                onlineRecovery.executeHttp(
                    request,
                    // Validates that a recovered body decodes as the expected envelope.
                    { body ->
                        json.decodeFromString(
                            ApiEnvelope.serializer(PendingCustomerProfileChangesPayload.serializer()),
                            body
                        ).data
                    },
                    { executeBufferedWithReadRetry(it) },
                )
            } else {
                executeBufferedWithReadRetry(request)
            }
            // A failure body that doesn't decode as the error envelope falls back to an
            // HTTP_<status> code and the response's own request id.
            if (!response.isSuccessful) {
                val envelope = runCatching {
                    json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
                    retryAfterMillis = response.retryAfterMillis
                )
            }
            try {
                json.decodeFromString(ApiEnvelope.serializer(PendingCustomerProfileChangesPayload.serializer()), response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            if (
                error.code in paymentWindowRejectionCodes &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
        } catch (error: ApiResponseException) {
            // Response errors pass through unchanged instead of being reported as network failures.
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this rethrows the cancellation, so an I/O error
            // caused by cancelling is not reported as a network failure.
            currentCoroutineContext().ensureActive()
            throw ApiNetworkException(error)
        }
        return responseBody
    } finally {
        ImageTransferProgress.end(progressSession)
    }
}
