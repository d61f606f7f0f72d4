/*
 * Sends one store-current-inventory request and returns the decoded data payload. Protected calls
 * register with the cancellation boundary, add a bearer token and payment-interlock headers, and
 * may be refused while offline. They then go through online recovery, while other calls use the
 * buffered read-retry path. Failures reach the caller as ApiException, ApiResponseException or
 * ApiNetworkException, and image-transfer progress is ended on every exit.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun executeCurrentStoreInventory(
    scope: CoroutineScope,
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreCurrentInventoryPayload {
    // Captured before any headers are added so the catch block can pass the same identity to
    // rejected(). It stays null for unprotected calls or when there is no boundary.
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (isProtected) {
        cancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (isProtected) {
        // A missing token fails with a 401 before any headers are set or any network work starts.
        val token = transport.tokenStore.load() ?: throw ApiException(
            code = "UNAUTHORIZED",
            message = "请先登录",
            statusCode = 401,
            requestId = null,
        )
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
    // The offline guard applies only to protected calls with online recovery that aren't business
    // reads and whose path doesn't end in /resolve.
    if (isProtected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    // Null when the path has no transfer stage. The finally block still passes it to end().
    val uploadToken: String? = stage?.let { ImageTransferProgress.begin(it) }
    return try {
        val response = if (isProtected && transport.onlineRecovery != null) transport
            .onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StoreCurrentInventoryPayload>()),
                ReadRetryExecutor(transport),
            )
        else transport.executeBufferedWithReadRetry(request)
        if (!response.isSuccessful) {
            // An unparseable error body falls back to generic values: for example, a 503 with an
            // HTML body becomes code HTTP_503 with the generic message.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                code = envelope?.error?.code ?: "HTTP_${response.code}",
                message = envelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = envelope?.requestId ?: response.requestId,
                openTaskCount = envelope?.error?.details?.openTaskCount,
                paymentMethod = envelope?.error?.details?.paymentMethod,
                requiredAmount = envelope?.error?.details?.requiredAmount,
                availableAmount = envelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        // Only SerializationException is wrapped here, and the outer catch rethrows it unchanged.
        try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(StoreCurrentInventoryPayload.serializer()),
                response.body,
            ).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: Throwable) {
        var failure = error
        try {
            if (error is ApiException) {
                // A busy or lost interlock rejects the payment window token, except on the
                // purchase-payment-lock request itself.
                if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !request.url.encodedPath.endsWith("/purchase-payment-lock")
                ) PaymentWindowToken.reject()
                if (isProtected) transport.cancellationBoundary
                    ?.rejected(cancellationIdentity, error)
            } else if (error is ApiResponseException) {
                // Passed on unchanged, not wrapped as a network failure.
            } else if (error is IOException) {
                // ensureActive runs first, so a cancelled coroutine throws CancellationException
                // instead of the wrapped network error.
                failure = ApiNetworkException(error).also { scope.coroutineContext.ensureActive() }
            }
        } catch (cleanupFailure: Throwable) {
            // A failure during cleanup replaces the original error.
            failure = cleanupFailure
        }
        throw failure
    } finally {
        ImageTransferProgress.end(uploadToken)
    }
}
