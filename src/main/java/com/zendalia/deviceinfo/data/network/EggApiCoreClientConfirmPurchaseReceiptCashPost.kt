/*
 * Confirms a cash purchase receipt and returns the decoded payload or throws a typed exception.
 * Protected calls first register the path with the cancellation boundary, then add the stored
 * bearer token and interlock headers and bind the payment window before the request is built. When
 * online recovery is configured, protected writes are refused while offline and otherwise run
 * through that recovery wrapper. API errors reset the payment window and notify the cancellation
 * boundary.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.confirmPurchaseReceiptCashPost(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): PurchaseReceiptResultPayload {
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else null
    if (isProtected) {
        // A missing token fails with a local 401 before any network traffic.
        val token = transport.tokenStore.load() ?: throw ApiException(
            "UNAUTHORIZED",
            "请先登录",
            401,
            null,
        )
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
    // Only protected writes with recovery configured are blocked offline: business reads and paths
    // ending in /resolve still go out.
    if (isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null,
        )
    }
    // Progress is tracked only when stage returns a value, and the finally block ends it on every
    // outcome.
    val progressTransferId = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    return try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            // Recovery receives a callback to persist refreshed tokens and the same read-retry
            // executor as the plain path.
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<PurchaseReceiptResultPayload>()),
                transport::executeBufferedWithReadRetry,
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            try {
                transport.json.decodeFromString<ApiEnvelope<PurchaseReceiptResultPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } else {
            // An unparseable error body falls back to the status, so a non-JSON 503 becomes code
            // HTTP_503 with the generic message.
            val error = try {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
            } catch (_: Throwable) {
                null
            }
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
    } catch (error: ApiException) {
        // A busy or lost payment interlock invalidates the bound payment window,
        // except on the lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Malformed responses pass through unchanged instead of being reported as network failures.
        throw error
    } catch (error: IOException) {
        // A cancelled coroutine rethrows its cancellation here instead of surfacing as
        // ApiNetworkException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressTransferId)
    }
}
