/*
 * Sends one platform-notification request and returns the `data` field of its JSON envelope as a
 * `PlatformNotificationPayload`. For authenticated calls it first takes a cancellation identity,
 * then adds the stored bearer token and payment-window headers. It refuses non-read business
 * submissions while offline, and sends through the online-recovery layer whenever one is
 * configured. A non-success response becomes an `ApiException`, a decode failure an
 * `ApiResponseException`, and an I/O failure an `ApiNetworkException`. Image-transfer progress
 * begun before sending is always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import java.io.IOException

internal suspend fun EggApiTransport.postPlatformNotification(
    coroutineScope: CoroutineScope,
    authenticated: Boolean,
    builder: Request.Builder,
): PlatformNotificationPayload {
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (authenticated) {
        // The identity is taken from the path before any auth header is added, and is later handed
        // to `rejected` when the call fails with an `ApiException`.
        cancellationIdentity = cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (authenticated) {
        // With no stored token, a 401 is thrown before anything is sent.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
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
    // Offline blocking spares business reads and any path ending in "/resolve", so a POST to
    // ".../resolve" still goes out with no network.
    if (authenticated && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransferToken = imageStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (authenticated && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(this@postPlatformNotification, typeOf<PlatformNotificationPayload>()),
                ReadRetryExecutor(this@postPlatformNotification),
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // If the error body does not parse, the code becomes "HTTP_<status>", such as
            // "HTTP_502", with the generic message.
            val error = runCatching {
                json.decodeFromString<ApiErrorEnvelope>(response.body)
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
        try {
            return json.decodeFromString<ApiEnvelope<PlatformNotificationPayload>>(response.body).data
        } catch (decodeFailure: SerializationException) {
            throw ApiResponseException(decodeFailure)
        }
    } catch (failure: ApiException) {
        // Interlock failures drop the payment-window token, except on the lock endpoint itself.
        if (failure.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (authenticated) {
            cancellationBoundary?.rejected(cancellationIdentity, failure)
        }
        throw failure
    } catch (failure: ApiResponseException) {
        // Response decoding failures pass through unchanged instead of being reported as network errors.
        throw failure
    } catch (cause: IOException) {
        // If the scope was cancelled, this throws the cancellation instead of reporting a network
        // error.
        coroutineScope.coroutineContext.ensureActive()
        throw ApiNetworkException(cause)
    } finally {
        // `end` gets null when the path had no image stage.
        ImageTransferProgress.end(imageTransferToken)
    }
}
