/*
 * Sends one request through EggApiTransport and returns the data field of the JSON envelope,
 * decoded as the requested type. Protected calls first register with the cancellation boundary,
 * get the bearer token and payment interlock headers, and are refused when a write is tried
 * offline. Device context and common headers are then added before the request is built. Protected
 * calls run through onlineRecovery when it is present, and all other calls use buffered execution
 * with read retry. Failures come out as ApiException, ApiResponseException or ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import java.io.IOException

/**
 * The type is reified so that the envelope can be decoded as that type at runtime.
 */
private suspend inline fun <reified ResponseType : Any> EggApiTransport.execute(
    protected: Boolean,
    builder: Request.Builder
): ResponseType = coroutineScope {
    // The path is read from a throwaway build before any headers are added, and the identity is
    // passed back to the boundary if the call is rejected.
    val paymentRequestIdentity: CancellationNetworkIdentity? = if (protected) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // With no stored token the call fails with a 401 before anything is sent.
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
    // Writes are refused offline only when protected and recovery exists, while reads and paths
    // ending in /resolve still go out.
    if (
        protected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null
        )
    }
    // The stage is null for paths that are not image transfers, so finally then ends null.
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        ?.let(ImageTransferProgress::begin)
    try {
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                { json.decodeFromString<ApiEnvelope<ResponseType>>(it).data }
            ) { executeBufferedWithReadRetry(it) }
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            return@coroutineScope try {
                json.decodeFromString<ApiEnvelope<ResponseType>>(response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        }
        // An error body that is not JSON falls back to a code like HTTP_503.
        val error = runCatching {
            json.decodeFromString<ApiErrorEnvelope>(response.body)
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
            retryAfterMillis = response.retryAfterMillis
        )
    } catch (exception: ApiException) {
        // Interlock errors clear the payment window token, except on the lock endpoint itself.
        if (
            exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            cancellationBoundary?.rejected(paymentRequestIdentity, exception)
        }
        throw exception
    } catch (exception: ApiResponseException) {
        // Rethrown as is rather than wrapped as a network failure.
        throw exception
    } catch (exception: IOException) {
        // The coroutine is checked first, so an IO failure caused by cancellation surfaces as
        // cancellation, not as a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(transferStage)
    }
}
