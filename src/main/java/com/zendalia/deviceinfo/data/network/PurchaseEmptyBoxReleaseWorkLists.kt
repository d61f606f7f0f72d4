/*
 * Fetches the purchase empty-box release work lists and returns the decoded payload, or throws a
 * typed exception. For authenticated calls it first reports the request path to the cancellation
 * boundary, then adds the bearer token and binds the payment window. It then adds the shared
 * headers, refuses non-read submissions while offline, and routes through the online recovery gate
 * when one exists. Failures surface as ApiException, ApiResponseException or ApiNetworkException,
 * and any image-transfer stage that was begun is ended in every outcome.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.purchaseEmptyBoxReleaseWorkLists(
    authenticated: Boolean,
    builder: Request.Builder,
): PurchaseEmptyBoxReleaseWorkListPayload = coroutineScope {
    val cancellation = cancellationBoundary
    val cancellationIdentity = if (authenticated && cancellation != null) {
        // The identity returned here goes back to rejected() if the call later fails with an
        // ApiException; it stays null for unauthenticated calls or when there is no boundary.
        cancellation.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (authenticated) {
        val token = tokenStore.load()
            ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    val onlineGate = onlineRecovery
    // The offline block applies only to authenticated calls that have a recovery gate, skips
    // requests that isBusinessReadRequest accepts, and skips paths ending in /resolve; for
    // example, an offline submission to any other path throws 409.
    if (authenticated && onlineGate != null && !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    )
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageToken = stage?.let(ImageTransferProgress::begin)
    try {
        val response = if (authenticated && onlineGate != null) {
            // The gate gets a decoder for the success envelope and a retry executor that uses the
            // same buffered read-retry path as the direct branch.
            onlineGate.executeHttp(
                request,
                { body ->
                    json.decodeFromString(
                        ApiEnvelope.serializer(PurchaseEmptyBoxReleaseWorkListPayload.serializer()),
                        body,
                    ).data
                },
                { retryRequest -> executeBufferedWithReadRetry(retryRequest) },
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // The error body is parsed leniently: if it is not a valid error envelope, the code
            // falls back to HTTP_<status>, such as HTTP_503, and the request id comes from the
            // response.
            val error = runCatching {
                json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
        try {
            json.decodeFromString(
                ApiEnvelope.serializer(PurchaseEmptyBoxReleaseWorkListPayload.serializer()),
                response.body,
            ).data
        } catch (exception: SerializationException) {
            // A malformed success body becomes an ApiResponseException, which the catch below
            // rethrows unchanged, so it skips the interlock and cancellation handling.
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // A busy or lost payment interlock invalidates the bound payment window.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (authenticated && cancellation != null) {
            cancellation.rejected(cancellationIdentity, exception)
        }
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this rethrows the cancellation, so an IOException caused
        // by cancelling is not reported as a network failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(imageToken)
    }
}
