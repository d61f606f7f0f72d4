/*
 * Sends one request built from the supplied OkHttp builder and decodes a successful JSON envelope
 * into a PublicAssistancePayload. Protected calls first register with the cancellation boundary,
 * add bearer and payment interlock headers, and may be refused while offline. They then run
 * through the online recovery executor, which uses PublicAssistanceRetryRequest for retries; other
 * calls use the transport's buffered read-retry. Failures surface as ApiException,
 * ApiResponseException or ApiNetworkException, and the image transfer stage is ended on every
 * exit.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class PublicAssistanceCall(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): PublicAssistancePayload {
        // The identity is taken from the path before any headers are added and is handed back to
        // the boundary only when the call is rejected; unprotected calls keep null.
        val cancellationIdentity = if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (isProtected) {
            // A missing token fails with status 401 before any network work or offline check.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
        // Only protected, non-read requests are blocked, and only when recovery is configured and
        // the network is down; a path ending in /resolve still goes through, while a protected
        // write to any other path throws 409.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            request.url.encodedPath.endsWith("/resolve").not()
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        // When the path has no stage this stays null, but end is still called with it in the
        // finally block.
        val previousTransferStage = transferStage?.let(ImageTransferProgress::begin)

        try {
            val recovery = transport.onlineRecovery
            val response = if (isProtected && recovery != null) {
                recovery.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<PublicAssistancePayload>()),
                    ReadRetryExecutor(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                return try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(PublicAssistancePayload.serializer()),
                        response.body,
                    ).data
                } catch (exception: SerializationException) {
                    throw ApiResponseException(exception)
                }
            }

            // An unparsable error body is ignored, so a 503 with plain text becomes code HTTP_503
            // with the generic message and the response's own request id.
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                code = error?.error?.code ?: "HTTP_${response.code}",
                message = error?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = error?.requestId ?: response.requestId,
                openTaskCount = error?.error?.details?.openTaskCount,
                paymentMethod = error?.error?.details?.paymentMethod,
                requiredAmount = error?.error?.details?.requiredAmount,
                availableAmount = error?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        } catch (rejection: ApiException) {
            // Busy or lost interlock rejections clear the payment window token, except on the lock
            // path itself.
            if (rejection.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, rejection)
            }
            throw rejection
        } catch (exception: ApiResponseException) {
            throw exception
        } catch (exception: IOException) {
            // If the scope was cancelled this throws the cancellation instead, so an I/O error
            // caused by cancelling is not reported as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            ImageTransferProgress.end(previousTransferStage)
        }
    }
}
