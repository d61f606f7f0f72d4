/*
 * Runs one support API call: protected calls first register with an optional cancellation boundary
 * and get a stored bearer token and payment-window binding, then every call gets device context
 * and fixed headers. Protected calls go through online recovery when it is configured, and the
 * rest use buffered execution with read retry. A non-success status becomes an ApiException built
 * from the error envelope, and a success is unwrapped from its `data` field. Image transfer
 * progress wraps the exchange, and its ticket is always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonElement
import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * Sends a support request and decodes the `data` of its envelope.
 * Failures are turned into [ApiException], [ApiResponseException] or [ApiNetworkException].
 */
private suspend inline fun <reified T> CoroutineScope.supportExchange(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): T? {
    // The path is read from a temporary build before headers are added, so the boundary sees the
    // request before any token or gate can throw.
    val cancellationRequest = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token fails with status 401 before any network traffic.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    val request = builder.build()
    // Offline protected writes are refused unless the path ends in "/resolve", which is let
    // through even offline; business reads and calls without online recovery are never blocked
    // here.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferTicket = transferStage?.let(ImageTransferProgress::begin)
    try {
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<JsonElement>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        val body = response.body
        if (!response.isSuccessful) {
            // A malformed error body decodes to null, so a 503 with an unreadable body gives code
            // "HTTP_503" and the generic message.
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), body)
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
            transport.json.decodeFromString<ApiEnvelope<T>>(body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // A lost or busy payment interlock invalidates the bound payment window token.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            // The lock endpoint itself is excluded, so its own busy or lost reply leaves the token
            // alone.
            PaymentWindowToken.reject()
        }
        // The same cancellationRequest captured before sending is passed back, which may be null.
        if (isProtected) transport.cancellationBoundary?.rejected(cancellationRequest, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // A cancelled coroutine throws CancellationException here instead of reporting a network
        // error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    }
    } finally {
        // Runs on every exit, including thrown errors.
        ImageTransferProgress.end(transferTicket)
    }
}
