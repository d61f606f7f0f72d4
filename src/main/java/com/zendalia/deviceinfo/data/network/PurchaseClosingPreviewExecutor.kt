/*
 * Sends one purchase-closing preview request and returns the decoded envelope data. For
 * authenticated requests it first registers the path with the cancellation boundary. It then adds
 * the stored bearer token and binds the payment window token before adding device context and
 * fixed headers. Authenticated calls go through online recovery when it is present, and otherwise
 * through buffered read-retry execution. Failures come out as ApiException, ApiResponseException
 * or ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class PurchaseClosingPreviewExecutor(
    private val requiresAuth: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun execute(scope: CoroutineScope): PurchaseClosingPreviewPayload {
        val identity = if (requiresAuth) {
            // The identity returned here is handed back through rejected when an ApiException
            // escapes; it stays null without auth or without a boundary.
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (requiresAuth) {
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "\u8bf7\u5148\u767b\u5f55", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            // This binding is undone through PaymentWindowToken.reject when the server reports the
            // interlock busy or lost.
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Business writes need a live network unless the request only resolves pending state.
        if (requiresAuth && transport.onlineRecovery != null &&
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
        // The stage is null for paths that are not image transfers, so imageTransfer is then null
        // and the finally block ends nothing real.
        val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
        val imageTransfer = imageStage?.let(ImageTransferProgress::begin)
        try {
            val response = if (requiresAuth && transport.onlineRecovery != null) {
                // The decoder lambda lets recovery check a body against the expected envelope, and
                // the fallback reuses the same buffered retry path as unauthenticated requests.
                transport.onlineRecovery!!.executeHttp(
                    request,
                    { body ->
                        transport.json.decodeFromString(
                            ApiEnvelope.serializer(PurchaseClosingPreviewPayload.serializer()),
                            body,
                        ).data
                    },
                    { transport.executeBufferedWithReadRetry(it) },
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // Parsing the error body is best effort: a non-envelope 503 body yields code
                // HTTP_503, the generic message and the response's own request id.
                val envelope = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
            }
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(PurchaseClosingPreviewPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // The lock endpoint itself is excluded, so a busy or lost answer while acquiring the
            // lock leaves the token bound.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (requiresAuth) {
                transport.cancellationBoundary?.rejected(identity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // A cancelled coroutine throws CancellationException here, so cancellation is not
            // reported as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // Runs on success and on every thrown error once progress may have begun.
            ImageTransferProgress.end(imageTransfer)
        }
    }
}
