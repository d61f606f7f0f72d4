/*
 * Sends a purchase-receipt payment-method change and returns the decoded payload. Protected calls
 * register with the cancellation boundary, add a bearer token and interlock headers, and non-read
 * writes are refused while offline. The request runs through online recovery when it is present,
 * and otherwise through a buffered call with read retry. Interlock busy or lost errors reject the
 * payment window token, protected failures are reported to the cancellation boundary, and any
 * image transfer stage is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

suspend fun CoroutineScope.changePurchaseReceiptPaymentMethodPost(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): PurchaseReceiptPaymentMethodChangePayload {
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            // The identity is keyed by the encoded path before any headers are added, and it is
            // handed back to rejected() on failure.
            cancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
            // With no stored token the call stops before any network I/O.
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
        // Protected writes are refused while offline, except for read requests and "/resolve" calls.
        if (isProtected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // A transfer id exists only for paths that ImageTransferProgress stages; otherwise it is
        // null.
        val transferId = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
        val response = try {
            if (isProtected && transport.onlineRecovery != null) {
                // Online recovery gets a decoder for the envelope data and a fallback executor
                // that uses the same buffered read retry.
                transport.onlineRecovery!!.executeHttp(
                    request,
                    {
                        transport.json.decodeFromString(
                            ApiEnvelope.serializer(PurchaseReceiptPaymentMethodChangePayload.serializer()),
                            it,
                        ).data
                    },
                    { transport.executeBufferedWithReadRetry(it) },
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
        } catch (exception: ApiException) {
            // This is skipped when the request itself targets the lock endpoint.
            if (setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(exception.code) && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
            if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
            throw exception
        } catch (exception: ApiResponseException) {
            // Malformed responses are rethrown unchanged, without touching the token or the
            // cancellation boundary.
            throw exception
        } catch (throwable: IOException) {
            // If the coroutine was cancelled, this throws CancellationException instead of a
            // network error.
            coroutineContext.ensureActive()
            throw ApiNetworkException(throwable)
        }
        try {
            if (!response.isSuccessful) {
                // An unparseable error body falls back to defaults: a 502 with an HTML body yields
                // code "HTTP_502", the generic message and the response's own request id.
                val envelope = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                throw ApiException(
                    envelope?.error?.code ?: "HTTP_${response.code}",
                    envelope?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    envelope?.requestId ?: response.requestId,
                    envelope?.error?.details?.openTaskCount,
                    envelope?.error?.details?.paymentMethod,
                    envelope?.error?.details?.requiredAmount,
                    envelope?.error?.details?.availableAmount,
                    response.retryAfterMillis,
                )
            }
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(PurchaseReceiptPaymentMethodChangePayload.serializer()),
                    response.body,
                ).data
            } catch (exception: SerializationException) {
                // This is not caught by the ApiException handler below.
                throw ApiResponseException(exception)
            }
        } catch (exception: ApiException) {
            // Error statuses thrown above get the same token and cancellation handling as
            // execution failures.
            if (setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(exception.code) && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
            if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
            throw exception
        }
    } finally {
        // This runs after success and after every failure.
        ImageTransferProgress.end(transferId)
    }
}
