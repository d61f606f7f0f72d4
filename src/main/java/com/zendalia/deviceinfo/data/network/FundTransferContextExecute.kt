/*
 * Sends one request and returns the decoded fund transfer context payload, turning every failure
 * into an ApiException, ApiResponseException or ApiNetworkException. Headers are attached first,
 * then an offline guard may refuse business writes, then the request goes either through the
 * transport's online recovery or straight to the buffered retrying call. Shared state is touched
 * along the way: the payment window token is bound before sending and rejected on interlock
 * errors, the cancellation boundary is told of rejections, and image transfer progress is always
 * ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.executeFundTransferContext(
    requiresBearerToken: Boolean,
    transport: EggApiTransport,
    requestBuilder: Request.Builder
): FundTransferContextPayload {
    // The cancellation handle is taken from the path before any headers are added, and the same
    // handle is later passed to rejected() for this request.
    val cancellation = if (requiresBearerToken) transport.cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath) else null
    if (requiresBearerToken) {
        // A missing token fails with status 401 before any network call is made.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
    // This guard applies only to authenticated, non-read requests when recovery is configured, and
    // paths ending in /resolve still go out while offline.
    if (requiresBearerToken && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageUploadStage = ImageTransferProgress.stage(request.url.encodedPath)
    // The transfer token is null when the path has no upload stage, and finally passes it to end()
    // either way.
    val transferToken = imageUploadStage?.let { ImageTransferProgress.begin(it) }
    try {
        // With recovery, the decode lambda lets it check that a recovered body parses as the
        // envelope, and the second lambda performs the actual send.
        val response = when (requiresBearerToken && transport.onlineRecovery != null) {
            true -> transport.onlineRecovery!!.executeHttp(
                request,
                // Validates that a recovered response body decodes as the expected envelope
                { body: String -> transport.json.decodeFromString<ApiEnvelope<FundTransferContextPayload>>(body).data },
                { pendingRequest: Request -> transport.executeBufferedWithReadRetry(pendingRequest) }
            )
            false -> transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            return try {
                transport.json.decodeFromString<ApiEnvelope<FundTransferContextPayload>>(response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        }
        // The error body is parsed leniently; if it is not an error envelope, the code falls back
        // to a value such as "HTTP_503" and the request id comes from the response.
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
            retryAfterMillis = response.retryAfterMillis
        )
    } catch (exception: ApiException) {
        // Interlock errors invalidate the payment window token, except when they come from the
        // lock endpoint itself.
        if (exception.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST"
            ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        if (requiresBearerToken) transport.cancellationBoundary?.rejected(cancellation, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this rethrows the cancellation, so an I/O error caused
        // by cancelling is not reported as a network failure.
        ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
