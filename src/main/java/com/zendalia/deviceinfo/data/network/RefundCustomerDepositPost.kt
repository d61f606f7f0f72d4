/*
 * Sends a customer deposit refund request and returns the decoded CustomerDepositRefundPayload.
 * For protected calls it registers the request with the cancellation boundary, adds the bearer
 * token and payment-window headers, and refuses write requests while offline. It then sends the
 * request through online recovery when that is configured, or through buffered execution with read
 * retry otherwise. A failed response becomes an ApiException, and payment interlock errors reject
 * the payment window token.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend inline fun CoroutineScope.refundCustomerDepositPost(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): CustomerDepositRefundPayload {
    // beforeRequest runs before any headers are added. Its result goes to rejected when an
    // ApiException occurs, and both calls happen only for protected requests.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "\u8bf7\u5148\u767b\u5f55", 401, null)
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
    // The offline block applies only to protected non-read requests when online recovery is
    // configured. Paths ending in /resolve are still sent.
    if (isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u6682\u65f6\u4e0d\u80fd\u63d0\u4ea4\u4e1a\u52a1",
            409,
            null,
        )
    }
    // Progress is tracked only when stage returns a value for this path; the finally block ends it
    // with an id that may be null.
    val progressId = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<CustomerDepositRefundPayload>()),
                ReadRetryExecutor(transport),
            ) as BufferedApiResponse
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            val body = try {
                transport.json.decodeFromString<ApiEnvelope<CustomerDepositRefundPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
            return body
        }
        // If the body is not a valid error envelope, this gives null and the code falls back to
        // HTTP_<status> and the response's own request id. For example, a 502 with an HTML body
        // becomes code HTTP_502.
        val envelope = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
        }.getOrNull()
        throw ApiException(
            envelope?.error?.code ?: "HTTP_${response.code}",
            envelope?.error?.message ?: "\u670d\u52a1\u5668\u8fd4\u56de\u5f02\u5e38\u7ed3\u679c",
            response.code,
            envelope?.requestId ?: response.requestId,
            envelope?.error?.details?.openTaskCount,
            envelope?.error?.details?.paymentMethod,
            envelope?.error?.details?.requiredAmount,
            envelope?.error?.details?.availableAmount,
            response.retryAfterMillis,
        )
    } catch (error: ApiException) {
            // Interlock errors reject the window token on every path except the lock endpoint
            // itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // ensureActive throws if the coroutine was cancelled, so an IOException caused by
        // cancellation is not reported as ApiNetworkException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressId)
    }
}
