/*
 * Sends one store-temporary-balance request and returns the decoded payload. Protected calls first
 * register with the cancellation boundary, then get the bearer token, interlock header and payment
 * window token, and are refused while offline unless they are reads or resolve calls. When online
 * recovery exists, protected calls go through it; all others go straight to buffered execution
 * with read retry. Failures become ApiException for HTTP errors, ApiResponseException for bad
 * payloads or ApiNetworkException for I/O errors, and image-transfer progress always ends.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import kotlinx.serialization.Serializable

internal suspend fun CoroutineScope.executeStoreTemporaryBalance(
    transport: EggApiTransport,
    isProtected: Boolean,
    builder: Request.Builder
): StoreTemporaryBalancePayload {
    // The identity comes from the URL path before headers are added and is null when the call is
    // unprotected or no boundary exists; it is passed back on rejection.
    val cancellationIdentity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (isProtected) {
        // A missing token throws 401 before anything is sent.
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
    // A protected write while offline throws 409, for example a payment POST; business reads and
    // paths ending in "/resolve" still go through.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
    // The key is null when the path has no transfer stage, and end in finally receives it either
    // way.
    val progressKey = progressStage?.let(ImageTransferProgress::begin)

    return try {
        val recovery = transport.onlineRecovery
        val response = if (isProtected && recovery != null) {
            recovery.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StoreTemporaryBalancePayload>()),
                ReadRetryExecutor(transport)
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }

        if (response.isSuccessful) {
            try {
                transport.json.decodeFromString(ApiEnvelope.serializer(StoreTemporaryBalancePayload.serializer()), response.body).data
            } catch (cause: SerializationException) {
                throw ApiResponseException(cause)
            }
        } else {
            // An unparseable error body falls back to defaults, so a 503 yields code "HTTP_503"
            // and the response's own request id.
            val errorEnvelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                errorEnvelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                errorEnvelope?.requestId ?: response.requestId,
                errorEnvelope?.error?.details?.openTaskCount,
                errorEnvelope?.error?.details?.paymentMethod,
                errorEnvelope?.error?.details?.requiredAmount,
                errorEnvelope?.error?.details?.availableAmount,
                response.retryAfterMillis
            )
        }
    } catch (cause: ApiException) {
        // Interlock loss invalidates the payment window, except on the lock endpoint itself.
        if (cause.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, cause)
        throw cause
    } catch (cause: ApiResponseException) {
        // Response errors pass through without being wrapped as network failures.
        throw cause
    } catch (cause: IOException) {
        // Rethrows cancellation if the coroutine was cancelled, so it is not reported as a network
        // failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(cause)
    } finally {
        ImageTransferProgress.end(progressKey)
    }
}

/*
 * Serializable request body whose fields, including amount, are all plain strings.
 */
/**
 * When callers omit paymentMethodType, it is sent as CASH.
 */
@Serializable
data class StoreTemporaryBalanceRequest(
    val clientRequestId: String,
    val type: String,
    val purpose: String,
    val amount: String,
    val remark: String,
    val paymentMethodType: String = "CASH",
    val expectedStoreId: String = "",
    val expectedUserId: String = "",
)
