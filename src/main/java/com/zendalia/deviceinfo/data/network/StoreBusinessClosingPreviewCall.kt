/*
 * Sends one store business-closing preview request and returns the decoded payload. Protected
 * requests register with the cancellation boundary, get the bearer token and payment-interlock
 * headers, and may be refused while offline. They then run through online recovery; other requests
 * use the buffered read retry. Failures surface as ApiException, ApiResponseException or
 * ApiNetworkException, and image-transfer progress is always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/** Executes the store business-closing preview request and decodes its payload. */
internal class StoreBusinessClosingPreviewCall(
    private val protectedRequest: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) : suspend (CoroutineScope) -> StoreBusinessClosingPreviewPayload {
    override suspend operator fun invoke(scope: CoroutineScope): StoreBusinessClosingPreviewPayload {
        // The cancellation identity comes from the URL path before any headers are added, and is
        // passed back to the boundary only when the call fails with an ApiException.
        val cancellationIdentity = if (protectedRequest) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (protectedRequest) {
            // Without a stored token a protected call fails with 401 before any network traffic.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        builder.header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
        val request = builder.build()
        // Blocks only protected non-read requests, and only when online recovery exists and the
        // network is unavailable; paths ending in "/resolve" are exempt.
        if (
            protectedRequest &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // The phase is null when the path has no image-transfer stage; the finally block calls end
        // either way.
        val phase = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        return try {
            val response = if (protectedRequest && transport.onlineRecovery != null) {
                transport.onlineRecovery!!
                    .executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<StoreBusinessClosingPreviewPayload>()), ReadRetryExecutor(transport))
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // Decoding the error body is best effort, so an unparsable body still yields an
                // error; for example, a 503 becomes code "HTTP_503" with the generic message.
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
                    retryAfterMillis = response.retryAfterMillis
                )
            }
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(StoreBusinessClosingPreviewPayload.serializer()),
                    response.body
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (ex: ApiException) {
            // A busy or lost interlock clears the payment window token, except when the request is
            // itself for the purchase-payment lock.
            if (setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(ex.code) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protectedRequest) transport.cancellationBoundary?.rejected(cancellationIdentity, ex)
            throw ex
        } catch (ex: ApiResponseException) {
            // Response decoding failures are passed on unchanged, not wrapped as network errors.
            throw ex
        } catch (ex: IOException) {
            // If the coroutine was cancelled, this throws cancellation instead, so a cancelled
            // call is not reported as a network failure.
            scope.ensureActive()
            throw ApiNetworkException(ex)
        } finally { ImageTransferProgress.end(phase) }
    }
}
