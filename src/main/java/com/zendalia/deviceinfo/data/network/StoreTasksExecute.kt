/*
 * Sends a store-task request through EggApiTransport and decodes the StoreTaskListPayload from the
 * JSON envelope. Protected calls first register with the cancellation boundary, then get
 * bearer-token and payment-window headers, and non-read calls may be refused while offline. The
 * request goes through online recovery when it exists, otherwise straight to buffered execution
 * with read retry. Failures are split into ApiException (server error bodies),
 * ApiResponseException (undecodable success bodies) and ApiNetworkException (IO).
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.storeTasksExecute(
    scope: CoroutineScope,
    isProtected: Boolean,
    builder: Request.Builder,
): StoreTaskListPayload {
    // The identity is taken from the path before any headers are added, and it is handed back to
    // the boundary only when an ApiException ends the call.
    val cancellationIdentity = if (isProtected) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // With no stored token, the call fails with a 401 before any network work.
        val token = tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
    // The offline refusal needs all of these together: a protected request, online recovery
    // present, not a business read, and a path not ending in /resolve.
    if (
        isProtected &&
        onlineRecovery != null &&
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
    // stage gives null for paths that do not carry images, so nothing is begun and end receives
    // null.
    val imageTransferOperationId = ImageTransferProgress.stage(request.url.encodedPath)
        ?.let(ImageTransferProgress::begin)
    try {
        try {
            val response = if (isProtected && onlineRecovery != null) {
                onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(this@storeTasksExecute, typeOf<StoreTaskListPayload>()),
                    ReadRetryExecutor(this@storeTasksExecute),
                )
            } else {
                executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // An error body that cannot be decoded is ignored, and the code falls back to the
                // status, so a 503 becomes "HTTP_503".
                val body = runCatching {
                    json.decodeFromString(
                        ApiErrorEnvelope.serializer(),
                        response.body,
                    )
                }.getOrNull()
                val details = body?.error?.details
                throw ApiException(
                    body?.error?.code ?: "HTTP_${response.code}",
                    body?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    body?.requestId ?: response.requestId,
                    details?.openTaskCount,
                    details?.paymentMethod,
                    details?.requiredAmount,
                    details?.availableAmount,
                    response.retryAfterMillis,
                )
            }
            return try {
                json.decodeFromString(
                    ApiEnvelope.serializer(StoreTaskListPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // Interlock failures reject the payment window token, except when the failing call is
            // the lock endpoint itself.
            if (
                error.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST",
                ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                cancellationBoundary?.rejected(cancellationIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            // Response decoding failures pass through without being treated as network errors.
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, ensureActive throws cancellation here, so cancellation
            // is not reported as a network error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        }
    } finally {
        ImageTransferProgress.end(imageTransferOperationId)
    }
}
