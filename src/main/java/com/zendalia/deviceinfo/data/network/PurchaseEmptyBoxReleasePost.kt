/*
 * Posts a purchase empty-box release request and returns the decoded result payload. Protected
 * calls get a stored bearer token, interlock headers and a cancellation-boundary identity, and run
 * through onlineRecovery when it is configured. Other calls use buffered execution with read
 * retry. A non-success reply becomes an ApiException built from its error envelope. The catch
 * blocks then sort failures into API, decode and network exceptions, and transfer tracking always
 * ends in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.postPurchaseEmptyBoxRelease(
    scope: CoroutineScope,
    protectedRequest: Boolean,
    builder: Request.Builder
): PurchaseEmptyBoxReleaseResultPayload {
    // The identity comes from the request path before the auth headers are added, and exists only
    // for protected calls. It is later handed to rejected.
    val cancellationIdentity = if (protectedRequest) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protectedRequest) {
        // A missing token throws before the try, so neither the cancellation boundary nor the
        // payment window token is told about this failure.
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
    // Protected writes need the network unless they are reads or resolve calls.
    if (
        protectedRequest &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        // This throws before transfer tracking begins, so no progress entry is left open.
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // transferId is null when the path has no transfer stage, and the finally block passes that
    // value to end unchanged.
    val transferId = transferStage?.let(ImageTransferProgress::begin)

    try {
        val responseBody = if (protectedRequest && onlineRecovery != null) {
            val http = onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(this@postPurchaseEmptyBoxRelease, typeOf<PurchaseEmptyBoxReleaseResultPayload>()),
                ReadRetryExecutor(this@postPurchaseEmptyBoxRelease)
            )
            if (!http.isSuccessful) {
                // A body that is not an error envelope falls back to defaults: a 503 plain-text
                // reply gives code "HTTP_503", the default message and the response's own request
                // id.
                val envelope = runCatching {
                    json.decodeFromString(ApiErrorEnvelope.serializer(), http.body)
                }.getOrNull()
                val error = envelope?.error
                throw ApiException(
                    error?.code ?: "HTTP_${http.code}",
                    error?.message ?: "服务器返回异常结果",
                    http.code,
                    envelope?.requestId ?: http.requestId,
                    error?.details?.openTaskCount,
                    error?.details?.paymentMethod,
                    error?.details?.requiredAmount,
                    error?.details?.availableAmount,
                    http.retryAfterMillis
                )
            }
            http.body
        } else {
            // This path serves unprotected calls, or protected ones with no onlineRecovery, and
            // maps errors the same way.
            executeBufferedWithReadRetry(request).apply {
                if (!isSuccessful) {
                    val envelope = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), body) }.getOrNull()
                    val error = envelope?.error
                    throw ApiException(
                        error?.code ?: "HTTP_${code}",
                        error?.message ?: "服务器返回异常结果",
                        code,
                        envelope?.requestId ?: requestId,
                        error?.details?.openTaskCount,
                        error?.details?.paymentMethod,
                        error?.details?.requiredAmount,
                        error?.details?.availableAmount,
                        retryAfterMillis
                    )
                }
            }.body
        }
        // Only the envelope's data is returned. A SerializationException is wrapped so callers can
        // tell a bad body from a transport failure.
        return try {
            json.decodeFromString(
                ApiEnvelope.serializer(PurchaseEmptyBoxReleaseResultPayload.serializer()),
                responseBody
            ).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // A busy or lost interlock rejects the payment window token, except when the failing call
        // is the payment-lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (protectedRequest) cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        // This clause rethrows before the IOException clause, so a decode failure is never
        // reported as a network error.
        throw error
    } catch (error: IOException) {
        // If the scope was cancelled, ensureActive throws CancellationException, so cancellation
        // takes precedence over a network exception.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferId)
    }
}
