/*
 * Sends one delivery-review-revisions request and returns the decoded list of revision payloads,
 * turning failures into ApiException, ApiResponseException or ApiNetworkException. Protected calls
 * register with the cancellation boundary, then add the stored bearer token and payment-window
 * headers, while every call gets device context and fixed protocol headers. Protected calls go
 * through the online recovery session when one exists, and all others go through the buffered
 * transport with read retry.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.deliveryReviewRevisions(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): List<DeliveryReviewRevisionPayload> {
    // Read from the builder before any headers are added; null when unprotected or without a
    // boundary, and handed back to rejected() if the call fails with ApiException.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else null

    if (isProtected) {
        // This throw comes before the try block, so the cancellation boundary is not told and no
        // progress stage has begun.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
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
    // Business writes need a live connection; read requests and resolve calls are exempt.
    if (isProtected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    // Null when the path has no transfer stage; the finally block passes this value to end()
    // either way.
    val imageProgress = ImageTransferProgress.stage(request.url.encodedPath)?.let { progressStage ->
        ImageTransferProgress.begin(progressStage)
    }
    return try {
        try {
            val onlineSession = if (isProtected) transport.onlineRecovery else null
            val response = if (onlineSession != null) {
                // The session gets a body decoder and a callback that recovers a submission by
                // operation id; its response is still status-checked and decoded below.
                onlineSession.executeHttp(
                    request,
                    { body ->
                        transport.json.decodeFromString<ApiEnvelope<List<DeliveryReviewRevisionPayload>>>(body).data
                    },
                ) { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // An error body that is not a valid error envelope falls back to HTTP_ plus the
                // status and the generic message, so an HTML 503 page yields HTTP_503.
                val parsed = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                throw ApiException(
                    code = parsed?.error?.code ?: "HTTP_${response.code}",
                    message = parsed?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = parsed?.requestId ?: response.requestId,
                    openTaskCount = parsed?.error?.details?.openTaskCount,
                    paymentMethod = parsed?.error?.details?.paymentMethod,
                    requiredAmount = parsed?.error?.details?.requiredAmount,
                    availableAmount = parsed?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            try {
                transport.json.decodeFromString<ApiEnvelope<List<DeliveryReviewRevisionPayload>>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            val paymentInterlock = error.code == "PAYMENT_INTERLOCK_BUSY" ||
                error.code == "PAYMENT_INTERLOCK_LOST"
            // Interlock errors reject the payment window token, except when this request is the
            // purchase-payment-lock call itself.
            if (paymentInterlock &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // When the coroutine was cancelled this throws CancellationException, so cancellation
            // is not reported as a network failure.
            this.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        }
    } finally {
        ImageTransferProgress.end(imageProgress)
    }
}
