/*
 * Sends one caller-built request and decodes a successful JSON envelope into a
 * StorePendingCollectionListPayload. Protected calls first register with the cancellation boundary
 * and gain a bearer token and payment-window headers. They are refused offline unless they are
 * business reads or end in "/resolve". The request runs through onlineRecovery when it is
 * configured, otherwise directly. Failures become ApiException, ApiResponseException or
 * ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.storePendingCollectionExecute(
    protected: Boolean,
    builder: Request.Builder,
): StorePendingCollectionListPayload = coroutineScope {
    // Taken before the token and header steps, so the rejected callback below can pass it back; it
    // is null for unprotected calls or when no boundary is set.
    val cancellationHandle =
        if (protected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protected) {
        // With no stored token the call throws UNAUTHORIZED (401) before any network traffic.
        val accessToken = tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // For example, an offline protected POST to a path ending in "/submit" throws a 409, while the
    // same path ending in "/resolve" goes ahead.
    if (protected && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // Image transfer progress is tracked for stage-bound paths until the request settles.
    val pendingImageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransferToken = pendingImageStage?.let { ImageTransferProgress.begin(it) }
    try {
        // The recovery path reports status through reportOnlineRecovery but still sends through
        // executeBufferedWithReadRetry.
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(this@storePendingCollectionExecute, typeOf<StorePendingCollectionListPayload>()),
                ReadRetryExecutor(this@storePendingCollectionExecute),
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            val payload = try {
                json.decodeFromString(
                    ApiEnvelope.serializer(StorePendingCollectionListPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                // Wrapped so malformed success bodies skip the ApiException handler and are
                // rethrown unchanged below.
                throw ApiResponseException(error)
            }
            return@coroutineScope payload
        }
        // An unparseable error body falls back to defaults, so a bare 502 yields code "HTTP_502".
        val envelope = runCatching {
            json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
    } catch (error: ApiException) {
        // Busy or lost payment-interlock errors clear the window token, except on the
        // lock-acquisition path itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) cancellationBoundary?.rejected(cancellationHandle, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of reporting a network
        // error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        // Runs on every exit; the token is null when the path has no image stage.
        ImageTransferProgress.end(imageTransferToken)
    }
}
