/*
 * Sends a customer delivery payment confirmation and returns the decoded work item payload. For
 * protected calls it first records a cancellation identity, then adds the bearer token, the
 * interlock header and the payment window token, and finally the device context and fixed headers.
 * Protected writes are refused while offline. The request runs through online recovery when it is
 * configured, otherwise through a buffered read retry. Failures become ApiException,
 * ApiResponseException or ApiNetworkException, and image transfer progress is always closed.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun confirmCustomerDeliveryPaymentPost(
    transport: EggApiTransport,
    protected: Boolean,
    builder: Request.Builder,
): CustomerDeliveryWorkItemPayload {
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (protected) {
        // A temporary build is used only to read the path, before any auth headers are attached.
        cancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (protected) {
        // A missing token fails with 401 before any network traffic.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Only protected calls with online recovery are blocked, and business reads and paths ending
    // in "/resolve" are let through.
    if (protected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // stage yields null for paths without an image stage, so begin is skipped and end later
    // receives null.
    val imageTransfer = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        return try {
            val onlineRecovery = transport.onlineRecovery
            val response = if (protected && onlineRecovery != null) {
                // The first lambda decodes a recovered body, and the second sends retries through
                // the same buffered read retry.
                onlineRecovery.executeHttp(
                    request,
                    { body ->
                        transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(body).data
                    },
                    { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) },
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                try {
                    transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(response.body).data
                } catch (exception: SerializationException) {
                    throw ApiResponseException(exception)
                }
            } else {
                // An unparsable error body gives null, so the code falls back to HTTP_<status>,
                // for example HTTP_502, and to the response's request id.
                val error = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                throw ApiException(
                    error?.error?.code ?: "HTTP_${response.code}",
                    error?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    error?.requestId ?: response.requestId,
                    error?.error?.details?.openTaskCount,
                    error?.error?.details?.paymentMethod,
                    error?.error?.details?.requiredAmount,
                    error?.error?.details?.availableAmount,
                    response.retryAfterMillis,
                )
            }
        } catch (exception: ApiException) {
            // A busy or lost payment interlock invalidates the bound payment window.
            if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                // This is skipped for the lock endpoint itself, so a failed lock request does not
                // reject the window.
                PaymentWindowToken.reject()
            }
            if (protected) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
            }
            throw exception
        } catch (exception: ApiResponseException) {
            // Decode failures pass through unwrapped.
            throw exception
        } catch (exception: IOException) {
            // If the coroutine was cancelled, this throws the cancellation instead of reporting a
            // network error.
            currentCoroutineContext().ensureActive()
            throw ApiNetworkException(exception)
        }
    } finally {
        // This runs on every exit path, including success, mapped errors and cancellation.
        ImageTransferProgress.end(imageTransfer)
    }
}
