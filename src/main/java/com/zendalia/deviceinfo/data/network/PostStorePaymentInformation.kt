/*
 * Sends one payment-information request and returns the decoded payload, or throws a typed
 * exception. For protected calls, it first records the request with the cancellation boundary and
 * adds the bearer token, interlock header and payment window binding. It then refuses to submit
 * while offline. The request runs through online recovery when present, and otherwise through
 * buffered execution with read retry. Error bodies become ApiException, and the catch blocks reset
 * the payment window, notify the cancellation boundary and close any image-transfer stage.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

@Suppress("ThrowsCount")
internal suspend inline fun EggApiTransport.postStorePaymentInformation(
    scope: CoroutineScope,
    protected: Boolean,
    builder: Request.Builder,
): StorePaymentInformationPayload {
    var cancelIdentity: CancellationNetworkIdentity? = null
    if (protected) {
        // The path is read from a throwaway build because the final request is only built after
        // the remaining headers are added.
        cancelIdentity = cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (protected) {
        // Thrown before the try, so a missing token skips the rejection handling below.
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
    // Example: a protected submission while offline fails here with 409 before any network call. A
    // path ending in "/resolve", or one that isBusinessReadRequest accepts, still goes out.
    if (protected && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")
    ) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    // A stage is begun only when the path maps to one, and end runs in finally on every exit, even
    // with null.
    val currentTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
        ?.let { ImageTransferProgress.begin(it) }
    try {
        val buffered = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                // Checks that a response body decodes as the expected payload.
                { body ->
                    json.decodeFromString(
                        ApiEnvelope.serializer(StorePaymentInformationPayload.serializer()),
                        body,
                    ).data
                },
                { retryRequest -> executeBufferedWithReadRetry(retryRequest) },
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (buffered.isSuccessful) {
            try {
                // A malformed success body becomes ApiResponseException, which the later catch
                // rethrows as is.
                return json.decodeFromString(ApiEnvelope.serializer(StorePaymentInformationPayload.serializer()), buffered.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        }
        val envelope = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), buffered.body) }.getOrNull()
        val error = envelope?.error
        // Example: a 502 with an unparseable body yields code "HTTP_502" and the default message.
        val code = error?.code ?: "HTTP_${buffered.code}"
        val apiMessage = envelope?.error?.message ?: "服务器返回异常结果"
        throw ApiException(
            code,
            apiMessage,
            buffered.code,
            envelope?.requestId ?: buffered.requestId,
            envelope?.error?.details?.openTaskCount,
            envelope?.error?.details?.paymentMethod,
            envelope?.error?.details?.requiredAmount,
            envelope?.error?.details?.availableAmount,
            buffered.retryAfterMillis,
        )
    } catch (exception: ApiException) {
        // Drop the payment window token when the interlock is busy or lost,
        // unless this was the lock request itself.
        if (
            exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) cancellationBoundary?.rejected(cancelIdentity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        // Passed on unchanged, never wrapped as a network failure.
        throw exception
    } catch (exception: IOException) {
        // If the scope was cancelled, this throws cancellation instead, so an aborted call is not
        // reported as a network failure.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(currentTransferStage)
    }
}
