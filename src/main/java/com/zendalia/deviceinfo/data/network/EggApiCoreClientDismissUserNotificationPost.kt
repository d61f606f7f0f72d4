/*
 * Sends a caller-built request and returns the `data` field of the user-notification envelope. For
 * protected calls it first registers a cancellation identity, then adds the bearer token and
 * interlock headers and binds the payment window token. It also refuses non-read submissions while
 * offline, and sends the request through online recovery when recovery is configured. Failures
 * surface as `ApiException`, `ApiResponseException` or `ApiNetworkException`, and the
 * image-progress stage is always closed.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.OnlineRequestRecovery

import java.io.IOException

import kotlin.collections.setOf
import kotlin.text.endsWith

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

import okhttp3.Request

internal suspend fun EggApiTransport.dismissUserNotificationPost(
    builder: Request.Builder,
    protected: Boolean,
): UserNotificationPayload {
    // Cancellation identities are registered only for protected requests.
    val issuedCancellationIdentity: CancellationNetworkIdentity? =
        if (protected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null

    if (protected) {
        // With no stored token this throws a 401 before any header is set or anything is sent.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request =
        builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
    // Rejects with 409 only if every condition holds: the call is protected, recovery is
    // configured, it is not a business read, the network is unavailable and the path does not end
    // in "/resolve". This check runs before the try, so no rejection hooks fire for it.
    if (protected && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) throw ApiException(
        "ONLINE_NETWORK_REQUIRED",
        "网络不可用，暂时不能提交业务",
        409,
        null,
    )
    // The token is null when the path has no transfer stage; `end` in `finally` receives that same
    // value.
    val progressToken = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)

    try {
        val response: BufferedApiResponse =
            if (protected && onlineRecovery != null) {
                val recovery: OnlineRequestRecovery = onlineRecovery!!
                // Recovery gets one callback to persist a refreshed token and another to re-run
                // the possibly rebuilt request.
                recovery.executeHttp(
                    request,
                    ApiEnvelopeDecoder(this@dismissUserNotificationPost, typeOf<UserNotificationPayload>()),
                    { recoveredRequest -> executeBufferedWithReadRetry(recoveredRequest) },
                )
            } else {
                executeBufferedWithReadRetry(request)
            }
        return if (response.isSuccessful) {
            try {
                json.decodeFromString(ApiEnvelope.serializer(UserNotificationPayload.serializer()), response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } else {
            // A body that is not an error envelope decodes to null, so a 503 with an HTML body
            // yields code "HTTP_503" and the response's own request id.
            val errorEnvelope = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()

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
        }
    } catch (exception: ApiException) {
        // A lost or busy interlock resets the payment window, except when the failing call is the
        // lock endpoint itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (protected) cancellationBoundary?.rejected(issuedCancellationIdentity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        // Response parse failures pass through unchanged.
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of reporting a network
        // failure.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
