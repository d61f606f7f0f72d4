/*
 * Sends one request from a caller-supplied builder and decodes a successful body into a
 * PurchaseEmptyBoxReleaseResultPayload. Protected calls get a bearer token, payment interlock
 * headers and an offline check, and they go through online recovery when it is configured. Other
 * calls use buffered execution with read retry. Every failure leaves as an ApiException,
 * ApiResponseException or ApiNetworkException, and the progress token is always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class ChangePurchaseEmptyBoxReleasePost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend operator fun invoke(scope: CoroutineScope): PurchaseEmptyBoxReleaseResultPayload {
        val identity = when {
            // The identity is taken before the auth headers are added, and it is handed back to
            // rejected() when an ApiException escapes.
            isProtected -> transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
            else -> null
        }
        if (isProtected) {
            val token = transport.tokenStore.load()
            // A missing token fails with status 401 before any network I/O happens.
            if (token == null) throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder.header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Protected writes are refused while offline, except business reads and paths ending in
        // /resolve. For example, an offline POST to a release path throws 409
        // ONLINE_NETWORK_REQUIRED.
        if (isProtected && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val stage = ImageTransferProgress.stage(request.url.encodedPath)
        // The token is null for paths with no transfer stage, and end() still receives it in the
        // finally block.
        val progressToken = stage?.let { ImageTransferProgress.begin(it) }
        try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<PurchaseEmptyBoxReleaseResultPayload>()),
                    ReadRetryExecutor(transport)
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                return try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(PurchaseEmptyBoxReleaseResultPayload.serializer()),
                        response.body
                    ).data
                } catch (error: SerializationException) {
                    // The decode failure is wrapped so the catch for ApiResponseException below
                    // rethrows it, skipping the interlock and boundary side effects.
                    throw ApiResponseException(error)
                }
            }
            // An unparseable error body falls back to defaults. For example, a 502 with an HTML
            // body becomes code HTTP_502, the generic message and the response's own request id.
            val error = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
            throw ApiException(
                code = error?.error?.code ?: "HTTP_${response.code}",
                message = error?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = error?.requestId ?: response.requestId,
                openTaskCount = error?.error?.details?.openTaskCount,
                paymentMethod = error?.error?.details?.paymentMethod,
                requiredAmount = error?.error?.details?.requiredAmount,
                availableAmount = error?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis
            )
        } catch (error: ApiException) {
            // A busy or lost interlock clears the payment window token, unless the failing call is
            // the lock endpoint itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(identity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws CancellationException, so a cancelled call
            // surfaces as a cancellation rather than an ApiNetworkException.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progressToken)
        }
    }
}
