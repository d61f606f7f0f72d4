/*
 * Sends one request for a recharge evidence file and returns the payload decoded from the JSON
 * envelope. For protected calls it adds a bearer token and the payment interlock headers, blocks
 * submissions while offline, and sends the request through onlineRecovery when that is set. Errors
 * come out as ApiException carrying server details, ApiResponseException for a bad success body,
 * or ApiNetworkException for I/O. The image transfer progress token is always closed.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

suspend fun EggApiTransport.confirmEvidencePost(
    protected: Boolean,
    builder: Request.Builder,
): RechargeEvidenceFilePayload {
    // The cancellation identity is taken from the path before any headers are added, and it is
    // passed to rejected when an ApiException occurs.
    val cancellationIdentity = if (protected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protected) {
        // With no stored token the call fails with a 401 before any network traffic.
        val accessToken = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // The offline block applies only when onlineRecovery exists, and it skips read requests and
    // paths ending in /resolve.
    if (protected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // The token is null when the path has no transfer stage, and end receives it in the finally
    // block either way.
    val transferToken = transferStage?.let(ImageTransferProgress::begin)
    try {
        // The recovery path gets its own success decoder, while other calls use the buffered read
        // retry directly.
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                { body -> json.decodeFromString(ApiEnvelope.serializer(RechargeEvidenceFilePayload.serializer()), body).data },
            ) { executeBuffered(it) }
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            return try {
                json.decodeFromString(ApiEnvelope.serializer(RechargeEvidenceFilePayload.serializer()), response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        }
        // An error body that cannot be parsed gives null, so the code falls back to HTTP_ plus the
        // status, for example HTTP_503.
        val errorEnvelope = runCatching {
            json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
        }.getOrNull()
        throw ApiException(
            code = errorEnvelope?.error?.code ?: "HTTP_${response.code}",
            message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = errorEnvelope?.requestId ?: response.requestId,
            openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
            paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
            requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
            availableAmount = errorEnvelope?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (exception: ApiException) {
        // Interlock busy or lost errors discard the payment window token, except on the lock
        // endpoint itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) cancellationBoundary?.rejected(cancellationIdentity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of wrapping the I/O
        // failure.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
