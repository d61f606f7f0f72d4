/*
 * Sends one store pending-payment settlement request and returns the decoded payload or throws a
 * typed exception. For protected calls, run first records a cancellation identity, then adds the
 * stored bearer token and payment-interlock headers, and refuses writes while offline. The request
 * then goes through online recovery when it is present, or otherwise through a buffered call with
 * read retry. Image transfer progress is begun before sending and ended in finally. Each run adds
 * headers to the same builder it was given.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class SettleStorePendingPaymentPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend fun run(scope: CoroutineScope): StorePendingPaymentSettlementPayload {
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            // The identity is taken from the path before any headers are added, and it is only
            // used again when an ApiException is passed to rejected.
            cancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        }
        if (isProtected) {
            // A missing token fails before anything is sent, as a 401 ApiException.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "\u8bf7\u5148\u767b\u5f55", 401, null)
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
        // A null recovery disables both the offline check below and the recovery execution path.
        val recovery = transport.onlineRecovery
        // Protected writes need the network, except for /resolve calls.
        if (
            isProtected &&
            recovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u6682\u65f6\u4e0d\u80fd\u63d0\u4ea4\u4e1a\u52a1", 409, null)
        }
        val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
        val imageProgressToken = imageStage?.let { ImageTransferProgress.begin(it) }
        try {
            // executeHttp receives a body decoder for the same envelope type and
            // transport.executeBuffered as its executor.
            val response = if (isProtected && recovery != null) {
                recovery.executeHttp(
                    request,
                    { body ->
                        transport.json.decodeFromString(
                            ApiEnvelope.serializer(StorePendingPaymentSettlementPayload.serializer()),
                            body
                        ).data
                    },
                    { transport.executeBuffered(it) }
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            // Only a successful status is decoded as a payload. A malformed body becomes
            // ApiResponseException, which the catch below rethrows unchanged.
            if (response.isSuccessful) {
                return try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(StorePendingPaymentSettlementPayload.serializer()),
                        response.body
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            }
            // runCatching keeps a malformed error body from hiding the status; for a 503 with no
            // envelope, the code becomes "HTTP_503".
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
                response.retryAfterMillis
            )
        } catch (error: ApiException) {
            // A busy or lost interlock rejects the payment window token, except on the
            // lock-acquisition path itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
        } catch (error: ApiResponseException) {
            // Rethrown unchanged, not wrapped as a network failure.
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws cancellation instead of reporting the
            // IOException as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // Runs on every exit. The token is null when the path has no image stage.
            ImageTransferProgress.end(imageProgressToken)
        }
    }
}
