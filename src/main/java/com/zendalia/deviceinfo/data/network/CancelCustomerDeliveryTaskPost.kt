/*
 * Sends one prepared request and turns the reply into a CustomerDeliveryTaskPayload or a typed
 * exception. Protected calls first notify the cancellation boundary, add the bearer token and
 * interlock headers, and refuse business writes while offline. The request then goes through
 * online recovery, with the retry class as its re-executor, or through the plain buffered
 * read-retry. Headers are added to the shared builder in place, and any image-transfer
 * registration is always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal class CancelCustomerDeliveryTaskPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(capturedScope: CoroutineScope): CustomerDeliveryTaskPayload {
        // The path is read before any headers are added, and the resulting intent is handed to
        // rejected() if an ApiException escapes.
        val routeIntent = if (isProtected) {
            val path = builder.build().url.encodedPath
            transport.cancellationBoundary?.beforeRequest(path)
        } else {
            null
        }
        if (isProtected) {
            // A missing token fails with status 401 before any network work or header mutation.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
        // The offline block applies only to protected, non-read requests when recovery is
        // configured, and paths ending in "/resolve" are exempt.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
        val imageTransferRegistration = imageTransferStage?.let(ImageTransferProgress::begin)
        try {
            // Recovery receives the retry class as the function it calls to execute the request
            // again.
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<CustomerDeliveryTaskPayload>()), ReadRetryExecutor(transport))
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            return if (response.isSuccessful) {
                try {
                    // Only the envelope's data is returned, and decode failures become
                    // ApiResponseException, which the later catch rethrows unchanged.
                    transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryTaskPayload>>(response.body)
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }.data
            } else {
                // The error body is optional: if it cannot be parsed, a 503 reply yields code
                // "HTTP_503" and the request id comes from the response.
                val error = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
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
        } catch (error: ApiException) {
            // A busy or lost interlock rejects the payment window token, except on the lock
            // endpoint itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
            if (isProtected) transport.cancellationBoundary?.rejected(routeIntent, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // This rethrows cancellation first, so an IOException caused by a cancelled scope is
            // not reported as a network failure.
            capturedScope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // The registration is null when stage() matched nothing for this path.
            ImageTransferProgress.end(imageTransferRegistration)
        }
    }
}
