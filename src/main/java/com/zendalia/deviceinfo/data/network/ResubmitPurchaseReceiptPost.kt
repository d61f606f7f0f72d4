/*
 * Resubmits a purchase receipt over HTTP and returns the decoded result payload, turning every
 * failure into a typed exception. Protected calls first register with the optional cancellation
 * boundary, then get a bearer token and payment interlock headers. They are routed through
 * onlineRecovery when it is present. Other calls run directly with read retry. A successful body
 * is decoded from an ApiEnvelope, while an error body is parsed on a best-effort basis into
 * ApiException fields.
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

suspend fun CoroutineScope.resubmitPurchaseReceiptPost(
    transport: EggApiTransport,
    isProtected: Boolean,
    builder: Request.Builder,
): PurchaseReceiptResultPayload {
    // The identity comes from the path alone, before any headers are added, and is handed back to
    // the boundary only when an ApiException is thrown.
    val identity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token throws before the try block, so neither the boundary nor image progress
        // is involved.
        builder.header(
            "Authorization",
            "Bearer " + (transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)),
        )
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Offline writes are refused, except for business reads and paths ending in /resolve. For
    // example, a POST to .../resolve is still sent while offline.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageTask = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<PurchaseReceiptResultPayload>())) { recoveryRequest ->
                transport.executeBufferedWithReadRetry(recoveryRequest)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            try {
                // Decode failures become ApiResponseException, which the catch below rethrows
                // unchanged.
                return transport.json.decodeFromString<ApiEnvelope<PurchaseReceiptResultPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        // An unparseable error body falls back to response values, so a 502 yields code
        // "HTTP_502".
        val errorEnvelope = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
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
    } catch (error: ApiException) {
        // Interlock errors reject the window token, except when the failing request is the lock
        // acquisition itself.
        if (
            (error.code == "PAYMENT_INTERLOCK_BUSY" ||
                error.code == "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the scope was cancelled, this throws cancellation instead of reporting a network
        // error.
        ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTask)
    }
}
