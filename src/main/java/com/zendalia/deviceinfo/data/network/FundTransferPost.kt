/*
 * Sends one HTTP request and returns its decoded FundTransferRecordPayload or throws a typed
 * exception. Protected calls first register with the cancellation boundary, then get the bearer
 * token and payment-interlock headers, and writes are refused while offline. The request goes
 * through online recovery when it is configured, or straight to the buffered read-retry path.
 * Error replies become an ApiException built from the error envelope, and IO failures become
 * ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.fundTransferPost(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): FundTransferRecordPayload {
    var rejectionIdentity: CancellationNetworkIdentity? = null
    if (isProtected) {
        // Builds a copy of the request only to read its encoded path; the identity stays null when
        // the call is unprotected or no boundary is set.
        rejectionIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (isProtected) {
        // A missing token throws before the try block, so the rejection handling below never sees
        // it.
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
    // Only protected non-read requests with recovery configured are blocked offline, and paths
    // ending in /resolve are exempt.
    if (isProtected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    // The token is null when the path has no progress stage, and the finally block still passes it
    // to end.
    val progressToken = ImageTransferProgress.stage(request.url.encodedPath)
        ?.let(ImageTransferProgress::begin)
    try {
        val recovery = transport.onlineRecovery
        val response = if (isProtected && recovery != null) {
            // Recovery may retry with other candidate requests, and each one goes through the same
            // buffered read-retry path.
            recovery.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<FundTransferRecordPayload>())) { candidate ->
                transport.executeBufferedWithReadRetry(candidate)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        val json = transport.json
        if (response.isSuccessful) {
            val payload = try {
                json.decodeFromString(ApiEnvelope.serializer(FundTransferRecordPayload.serializer()), response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
            return payload
        }

        // If the error body cannot be parsed, the code falls back to HTTP_<status>, such as
        // HTTP_502, and the request id comes from the response.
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
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (exception: ApiException) {
        // Busy or lost interlock errors clear the payment window token, except on the lock
        // endpoint itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        if (isProtected) {
            // Only ApiException failures are reported to the boundary, and the other catch blocks
            // rethrow without notifying it.
            transport.cancellationBoundary?.rejected(rejectionIdentity, exception)
        }
        throw exception
    } catch (exception: ApiResponseException) {
        // Keep response errors from being wrapped as network failures.
        throw exception
    } catch (exception: IOException) {
        // Throws CancellationException if the coroutine was cancelled, so cancellation is not
        // reported as a network failure.
        ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
