/*
 * Fetches a store's pending collection summary and returns the `data` field of the response
 * envelope. For protected calls, it first notifies the cancellation boundary and adds the bearer
 * token and payment-window headers. It then refuses writes while offline. The request goes through
 * `onlineRecovery` when it is present, and otherwise goes directly through
 * `executeBufferedWithReadRetry`. Failures are turned into `ApiException`, `ApiResponseException`
 * or `ApiNetworkException`, and the image-transfer stage is always ended in `finally`.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend inline fun EggApiTransport.storePendingCollectionSummary(
    scope: CoroutineScope,
    isProtected: Boolean,
    builder: Request.Builder
): StorePendingCollectionSummaryPayload {
    // Only protected calls get an operation id, and the boundary sees only the encoded path. That
    // path comes from a throwaway build made before any headers are added.
    val scopedOperationId = if (isProtected) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // With no stored token, a 401 is thrown before any header is set or any network call is
        // made.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // All five conditions must hold for the request to be blocked. For example, a protected write
    // while offline, to a path not ending in "/resolve", throws 409. Requests that
    // `isBusinessReadRequest` accepts, and "/resolve" calls, still go out.
    val blockedByOfflineState = isProtected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    if (blockedByOfflineState) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null
        )
    }
    val imageTransfer = ImageTransferProgress.stage(request.url.encodedPath)
    // The token is null when `stage` returns null for this path. `end` receives it in `finally`
    // either way.
    val imageTransferToken = imageTransfer?.let(ImageTransferProgress::begin)
    try {
                try {
                    val response = if (isProtected && onlineRecovery != null) {
                        // The recovery layer gets both the payload decoder and the retrying
                        // executor, so it can decode or resend the request itself.
                        onlineRecovery!!.executeHttp(
                            request,
                            { body ->
                                json.decodeFromString<ApiEnvelope<StorePendingCollectionSummaryPayload>>(body).data
                            },
                            { retryRequest ->
                                executeBufferedWithReadRetry(retryRequest)
                            }
                        ) as BufferedApiResponse
                    } else {
                        executeBufferedWithReadRetry(request)
                    }
                    if (response.isSuccessful) {
                        // A non-2xx response falls through to error parsing. A success body that
                        // cannot be decoded is wrapped as `ApiResponseException`, which the outer
                        // catch rethrows untouched.
                        return try {
                            json.decodeFromString<ApiEnvelope<StorePendingCollectionSummaryPayload>>(response.body).data
                        } catch (failure: SerializationException) {
                            throw ApiResponseException(failure)
                        }
                    }
                    // If the error body cannot be parsed, `failure` is null and the code falls
                    // back to "HTTP_<status>", such as "HTTP_503".
                    val failure = runCatching {
                        json.decodeFromString<ApiErrorEnvelope>(response.body)
                    }.getOrNull()
                    throw ApiException(
                        code = failure?.error?.code ?: "HTTP_${response.code}",
                        message = failure?.error?.message ?: "服务器返回异常结果",
                        statusCode = response.code,
                        requestId = failure?.requestId ?: response.requestId,
                        openTaskCount = failure?.error?.details?.openTaskCount,
                        paymentMethod = failure?.error?.details?.paymentMethod,
                        requiredAmount = failure?.error?.details?.requiredAmount,
                        availableAmount = failure?.error?.details?.availableAmount,
                        retryAfterMillis = response.retryAfterMillis
                    )
                } catch (failure: ApiException) {
                    // A busy or lost interlock invalidates the payment window token, except when
                    // the request that failed was the lock acquisition itself.
                    if (
                        failure.code in setOf(
                            "PAYMENT_INTERLOCK_BUSY",
                            "PAYMENT_INTERLOCK_LOST"
                        ) &&
                        !request.url.encodedPath.endsWith("/purchase-payment-lock")
                    ) {
                        PaymentWindowToken.reject()
                    }
                    if (isProtected) cancellationBoundary?.rejected(scopedOperationId, failure)
                    throw failure
                } catch (failure: ApiResponseException) {
                    throw failure
                } catch (failure: IOException) {
                    // If the scope was cancelled, this throws cancellation instead of reporting a
                    // network failure.
                    scope.coroutineContext.ensureActive()
                    throw ApiNetworkException(failure)
                }
    } finally {
        ImageTransferProgress.end(imageTransferToken)
    }
}
