/*
 * Sends one prepared request for a customer purchase task and returns the payload from the success
 * envelope. Protected calls first register the path with the cancellation boundary, then add the
 * stored token and payment-window binding, and later report any ApiException back to that
 * boundary. Protected calls go through online recovery when it is present; all others use buffered
 * retry. Failures come out as ApiException, ApiResponseException or ApiNetworkException, and image
 * transfer progress is always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun CoroutineScope.cancelCustomerPurchaseTaskPost(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): CustomerPurchaseTaskPayload {
    // Taken before any headers are added; it is null for unprotected calls or when no boundary is
    // set.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }

    if (isProtected) {
        // A missing token throws a 401 before the try block, so the cancellation boundary is not
        // told of it.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
    // When recovery exists, protected writes are refused offline, but business reads and paths
    // ending in /resolve still go through.
    if (isProtected && transport.onlineRecovery != null && !isBusinessReadRequest(
            request.method,
            request.url.encodedPath,
        ) &&
        !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferToken = transferStage?.let(ImageTransferProgress::begin)
    try {
        val response =
            if (isProtected && transport.onlineRecovery != null) transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<CustomerPurchaseTaskPayload>()),
                ReadRetryExecutor(transport),
            ) else transport.executeBufferedWithReadRetry(request)

        if (response.isSuccessful) {
            return try {
                transport.json.decodeFromString<ApiEnvelope<CustomerPurchaseTaskPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }

        // If the error body cannot be parsed, the code falls back to HTTP_<status>, the generic
        // message and the response's own request id.
        val backendError = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
        }.getOrNull()
        throw ApiException(
            backendError?.error?.code ?: "HTTP_${response.code}",
            backendError?.error?.message ?: "服务器返回异常结果",
            response.code,
            backendError?.requestId ?: response.requestId,
            backendError?.error?.details?.openTaskCount,
            backendError?.error?.details?.paymentMethod,
            backendError?.error?.details?.requiredAmount,
            backendError?.error?.details?.availableAmount,
            response.retryAfterMillis,
        )
    } catch (error: ApiException) {
        // Busy or lost interlock errors drop the payment window token, except on the lock endpoint
        // itself.
        if (error.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST"
            ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        // Malformed responses are passed on as they are, not reported as network failures.
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws the cancellation, so it is not reported as a
        // network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
