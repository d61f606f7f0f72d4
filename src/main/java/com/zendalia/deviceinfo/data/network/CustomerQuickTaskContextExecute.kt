/*
 * Sends one request and decodes its enveloped CustomerQuickTaskContext. For protected calls it
 * first gets a cancellation identity, then adds the bearer token, the interlock header and the
 * payment window binding. Every call then gets device context and fixed headers. Protected calls
 * go through online recovery when it is configured, and all others use buffered execution with
 * read retry. Any failure becomes an ApiException, ApiResponseException or ApiNetworkException,
 * and image transfer progress is opened before the call and always closed after it.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.customerQuickTaskContextExecute(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): CustomerQuickTaskContext {
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            transport.cancellationBoundary?.let { boundary ->
                val finalPath = builder.build().url.encodedPath
                cancellationIdentity = boundary.beforeRequest(finalPath)
            }
        }
        if (isProtected) {
            // A missing token throws before any header is set or any request is sent.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder.header("Accept", "application/json")
                .header("X-Employee-Access-Protocol", "1")
                .header("Cache-Control", "no-store")
                .build()
        // The offline block applies only to protected, non-read requests when recovery is
        // configured and the path does not end in /resolve. For example, a protected POST with the
        // network unavailable fails here with status 409.
        if (isProtected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        // The token is null for paths with no transfer stage, and end still receives it in the
        // finally block.
        val transferToken = transferStage?.let(ImageTransferProgress::begin)
        try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                        request,
                    ApiEnvelopeDecoder(transport, typeOf<CustomerQuickTaskContext>()),
                    ReadRetryExecutor(transport)
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // If the error body does not decode, the fallbacks apply, so a 503 becomes code
                // HTTP_503 with the response's own request id.
                val envelope = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
                    response.retryAfterMillis
                )
            }
            return try {
                transport.json.decodeFromString(ApiEnvelope.serializer(CustomerQuickTaskContext.serializer()), response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // A lost or busy interlock drops the payment window token, except on the lock request
            // itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            // The identity may be null when no boundary was present before the request.
            if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
        } catch (error: ApiResponseException) {
            // Response errors pass through without being wrapped as network errors.
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws cancellation instead of reporting the IO
            // error as a network failure.
            coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // Progress ends on success and on every error path.
            ImageTransferProgress.end(transferToken)
        }
}
