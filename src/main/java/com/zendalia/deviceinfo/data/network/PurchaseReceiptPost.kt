/*
 * Sends one prepared request and decodes the reply as a purchase receipt result. A protected call
 * registers with the transport's cancellation boundary, adds the stored bearer token and
 * payment-window binding, and is refused before sending if online recovery is active, the network
 * is down and the call is a write. Otherwise the request goes through online recovery when it
 * yields a response, else through the buffered executor with read retry. Failures surface as
 * ApiException, ApiResponseException or ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class PurchaseReceiptPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend operator fun invoke(coroutineContext: CoroutineScope): PurchaseReceiptResultPayload {
        // The boundary sees the path before any headers are added, and its identity is kept so a
        // later rejection is reported against this same call.
        val cancellationIdentity = if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        // With no stored token the call fails with 401 before anything is sent.
        if (isProtected) {
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        val request = builder.header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Writes need the network while online recovery is active; reads and "/resolve" calls are exempt.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                409,
                null
            )
        }
        val imageProgressToken = ImageTransferProgress.stage(request.url.encodedPath)
            ?.let(ImageTransferProgress::begin)
        return try {
            val response = (if (isProtected) {
                // A null from online recovery falls through the elvis to the plain executor;
                // unprotected calls always use the plain executor.
                transport.onlineRecovery?.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<PurchaseReceiptResultPayload>()),
                    ReadRetryExecutor(transport)
                )
            } else {
                null
            }) ?: transport.executeBufferedWithReadRetry(request)
            if (!response.isSuccessful) {
                // An unreadable error body is ignored, so a 502 with no envelope becomes code
                // HTTP_502 with the response's own request id.
                val errorBody = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                throw ApiException(
                    errorBody?.error?.code ?: "HTTP_${response.code}",
                    errorBody?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    errorBody?.requestId ?: response.requestId,
                    errorBody?.error?.details?.openTaskCount,
                    errorBody?.error?.details?.paymentMethod,
                    errorBody?.error?.details?.requiredAmount,
                    errorBody?.error?.details?.availableAmount,
                    response.retryAfterMillis
                )
            }
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(PurchaseReceiptResultPayload.serializer()),
                    response.body
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // A busy or lost interlock drops the payment window token, except on the lock request
            // itself.
            if (
                error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
        } catch (error: ApiResponseException) {
            // Caught ahead of the IOException clause so it passes through unwrapped.
            throw error
        } catch (error: IOException) {
            // Throws the cancellation first if the coroutine was cancelled, so cancellation is not
            // reported as a network failure.
            coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // Runs on every outcome; the token is null when the path has no image stage.
            ImageTransferProgress.end(imageProgressToken)
        }
    }
}
