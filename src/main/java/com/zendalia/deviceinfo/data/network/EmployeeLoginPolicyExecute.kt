/*
 * Sends one employee login policy request and returns its decoded payload. Protected calls first
 * notify the cancellation boundary, then add the stored bearer token and payment interlock
 * headers, and non-read business calls are refused while offline. Protected calls go through
 * online recovery when it is configured; all others run directly. A non-success response becomes
 * an ApiException built from the error envelope, with HTTP fallbacks. Image transfer progress is
 * ended in the finally block whatever the outcome.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend inline fun EggApiTransport.executeEmployeeLoginPolicy(
    isProtected: Boolean,
    builder: Request.Builder,
): EmployeeLoginPolicyPayload {
    // The identity is taken from the path before any headers are added. It stays null for
    // unprotected calls and is later handed to rejected.
    val identity = if (isProtected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (isProtected) {
        // With no stored token the call fails with 401 before any network traffic.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
    // Example: a protected non-read request while offline, with online recovery set, throws 409.
    // The same request with a path ending in /resolve proceeds.
    if (
        isProtected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferTicket = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        val managed = onlineRecovery
        val response =
            if (isProtected && managed != null) managed.executeHttp(
                request,
                ApiEnvelopeDecoder(this@executeEmployeeLoginPolicy, typeOf<EmployeeLoginPolicyPayload>()),
            ) { executeBufferedWithReadRetry(it) }
            else executeBufferedWithReadRetry(request)
        if (!response.isSuccessful) {
            // A body that is not an error envelope decodes to null, so a 503 falls back to code
            // "HTTP_503" and the generic message.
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
        return try {
            json.decodeFromString(
                ApiEnvelope.serializer(EmployeeLoginPolicyPayload.serializer()),
                response.body,
            ).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Busy or lost interlock errors reject the payment window token, except when the request
        // is itself for the purchase-payment lock.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith(
                "/purchase-payment-lock",
            )
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) cancellationBoundary?.rejected(identity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Response decoding failures pass through unwrapped
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled during I/O, cancellation is rethrown here instead of the
        // error being wrapped as ApiNetworkException.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferTicket)
    }
}
