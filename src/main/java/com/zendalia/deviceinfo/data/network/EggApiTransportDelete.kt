/*
 * Executes a caller-built request through the shared transport and returns the decoded envelope
 * data or throws a typed exception. Protected calls first register with the cancellation boundary,
 * then add a bearer token, the interlock header and a payment window binding. Every call gets
 * device context and fixed headers. Protected calls run through online recovery when it exists;
 * all others go straight to buffered execution with read retry.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonElement
import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import okhttp3.Request

internal suspend inline fun <reified ResponseType> CoroutineScope.executeDeleteRequest(
    transport: EggApiTransport,
    isProtected: Boolean,
    builder: Request.Builder
): ResponseType {
    // Stays null for unprotected calls; it is passed to rejected() only when a protected call
    // fails with ApiException.
    var identity: CancellationNetworkIdentity? = null
    if (isProtected) {
        // Reads the URL path from a throwaway build before any headers are added.
        identity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (isProtected) {
        // A missing token throws 401 before the try block, so the cancellation boundary's
        // rejected() is not called for it.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        builder.header(
            "Authorization",
            "Bearer $token"
        )
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Blocks only protected, non-read requests with online recovery set while the network flag is
    // false; paths ending in "/resolve" are let through.
    if (isProtected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    // Null when the path has no image transfer stage; end(stage) still runs in finally.
    val stage: String? = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<JsonElement>())) { transport.executeBufferedWithReadRetry(it) }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            val envelope = try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(transport.json.serializersModule.serializer<ResponseType>()),
                    response.body
                )
            } catch (exception: SerializationException) {
                // Rethrown unchanged by the first catch, so decode failures skip the interlock and
                // boundary handling.
                throw ApiResponseException(exception)
            }
            return envelope.data
        }
        // Best-effort error parsing; if it fails, fields fall back, e.g. status 503 gives code
        // "HTTP_503".
        val payload = runCatching {
            transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
        }.getOrNull()
        throw ApiException(
            code = payload?.error?.code ?: "HTTP_${response.code}",
            message = payload?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = payload?.requestId ?: response.requestId,
            openTaskCount = payload?.error?.details?.openTaskCount,
            paymentMethod = payload?.error?.details?.paymentMethod,
            requiredAmount = payload?.error?.details?.requiredAmount,
            availableAmount = payload?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis
        )
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // Rethrows cancellation if the coroutine was cancelled, so a cancel-driven IOException is
        // not reported as a network failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } catch (exception: ApiException) {
        // Interlock busy or lost errors reject the payment window token, except on the lock
        // endpoint itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (isProtected) transport.cancellationBoundary?.rejected(identity, exception)
        throw exception
    } finally {
        ImageTransferProgress.end(stage)
    }
}
