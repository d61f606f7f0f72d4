/*
 * Sends a prepared request and returns the decoded RechargeEvidenceFilePayload. Protected requests
 * get a bearer token, an interlock header and a payment-window binding, and failures are reported
 * to the cancellation boundary. When onlineRecovery is set, protected calls run through it;
 * otherwise executeBufferedWithReadRetry runs them. Error statuses become ApiException, malformed
 * success bodies ApiResponseException, and I/O failures ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException
import kotlin.coroutines.coroutineContext

internal suspend fun EggApiTransport.recoverPrinterLogoPost(
    protectedRequest: Boolean,
    builder: Request.Builder,
): RechargeEvidenceFilePayload {
    // The boundary state is captured from the encoded path before any headers are added, and is
    // handed back to rejected() only when an ApiException is thrown.
    val boundaryState = if (protectedRequest) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protectedRequest) {
        // A missing token throws a 401 before the try block, so neither the boundary nor the
        // progress tracking sees this failure.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    val httpRequest = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Protected writes on the recovery path fail fast with 409 while offline; read requests and
    // paths ending in "/resolve" are exempt.
    if (protectedRequest && onlineRecovery != null && !httpRequest.method.isBusinessReadRequest(httpRequest.url.encodedPath) &&
        !OnlineNetworkState.available.value && !httpRequest.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val progressStage = ImageTransferProgress.stage(httpRequest.url.encodedPath)
    // A progress token is started only when stage() matches the path; finally passes it to end()
    // either way, including null.
    val progressToken = progressStage?.let(ImageTransferProgress::begin)
    return try {
        val response = if (protectedRequest && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                httpRequest,
                // Decodes the recovered body only to verify it is a well-formed envelope.
                { json.decodeFromString<ApiEnvelope<RechargeEvidenceFilePayload>>(it).data },
                { executeBufferedWithReadRetry(it) },
            )
        } else {
            executeBufferedWithReadRetry(httpRequest)
        }
        if (!response.isSuccessful) {
            // Because of runCatching, an unparseable error body falls back to the generic message
            // and a code like "HTTP_502" for a 502.
            val parsed = runCatching { json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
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
            json.decodeFromString<ApiEnvelope<RechargeEvidenceFilePayload>>(response.body).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // Busy or lost interlock errors reject the payment window token, except when the failing
        // request is the lock endpoint itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        if (protectedRequest) cancellationBoundary?.rejected(boundaryState, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this rethrows the cancellation instead of wrapping the
        // IOException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
