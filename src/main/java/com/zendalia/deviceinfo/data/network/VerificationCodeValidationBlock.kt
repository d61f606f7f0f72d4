/*
 * Sends one verification-code request and decodes its payload, turning every failure into a typed
 * exception. Protected calls register with the cancellation boundary, attach the stored bearer
 * token and interlock headers, and go through online recovery when it is configured. Unprotected
 * calls use the plain buffered read-retry path. Image-transfer progress starts before sending and
 * ends on every exit.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class VerificationCodeValidationBlock(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun execute(scope: CoroutineScope): VerificationCodeValidationPayload {
        // The identity is taken from the builder's path before any headers are added, and is
        // handed back to the boundary if the call is rejected.
        val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        if (isProtected) {
            // With no stored token, a protected call fails with a 401 before anything is sent.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val requestToSend = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // When online recovery exists and the device is offline, protected requests that are not
        // business reads are refused. Paths ending in /resolve are exempt.
        if (isProtected && transport.onlineRecovery != null && !isBusinessReadRequest(requestToSend.method, requestToSend.url.encodedPath) && !OnlineNetworkState.available.value && !requestToSend.url.encodedPath.endsWith("/resolve")) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        val imageStage = ImageTransferProgress.stage(requestToSend.url.encodedPath)
        // The token is non-null only when the path maps to an image stage.
        val imageToken = imageStage?.let(ImageTransferProgress::begin)
        try {
            // Recovery gets a ReadRetryExecutor that wraps the same buffered retry call used
            // directly for unprotected requests.
            val response = if (isProtected && transport.onlineRecovery != null) transport.onlineRecovery!!.executeHttp(requestToSend, ApiEnvelopeDecoder(transport, typeOf<VerificationCodeValidationPayload>()), ReadRetryExecutor(transport)) else transport.executeBufferedWithReadRetry(requestToSend)
            if (!response.isSuccessful) {
                // A body that is not a valid error envelope gives null, so the fields fall back to
                // defaults. For example, a 502 with an HTML body gives code HTTP_502 and the
                // generic message.
                val error = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
                throw ApiException(error?.error?.code ?: "HTTP_${response.code}", error?.error?.message ?: "服务器返回异常结果", response.code, error?.requestId ?: response.requestId, error?.error?.details?.openTaskCount, error?.error?.details?.paymentMethod, error?.error?.details?.requiredAmount, error?.error?.details?.availableAmount, response.retryAfterMillis)
            }
            // A success body with the wrong shape becomes an ApiResponseException, which the next
            // catch rethrows unchanged.
            return try {
                transport.json.decodeFromString(ApiEnvelope.serializer(VerificationCodeValidationPayload.serializer()), response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } catch (exception: ApiException) {
            // Busy or lost interlock errors reject the payment window token, except on the lock
            // endpoint itself.
            if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !requestToSend.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            // Only exceptions raised inside the try reach the boundary. The missing-token and
            // offline errors above never do.
            if (isProtected) transport.cancellationBoundary?.rejected(identity, exception)
            throw exception
        } catch (exception: ApiResponseException) {
            throw exception
        } catch (exception: IOException) {
            // If the coroutine was cancelled, cancellation is rethrown here, so an I/O error
            // caused by cancelling is not reported as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            // Runs on every exit. It receives null when no image stage matched.
            ImageTransferProgress.end(imageToken)
        }
    }
}
