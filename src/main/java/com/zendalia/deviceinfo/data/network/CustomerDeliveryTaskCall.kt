/*
 * Sends one API request and decodes its result as a CustomerDeliveryWorkItemPayload. Protected
 * calls first register with the cancellation boundary, then get the bearer token, interlock header
 * and payment window binding. Every request gets the device context and the common headers.
 * Protected writes are refused while offline. The request then goes either through online recovery
 * or straight to the transport, with image transfer progress tracked around it. Failures are
 * mapped onto ApiException, ApiResponseException or ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class CustomerDeliveryTaskCall(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): CustomerDeliveryWorkItemPayload {
        // The cancellation identity comes from the URL path alone, before any headers are added.
        // Unprotected calls keep null, and the identity is later passed to rejected.
        val cancellationIdentity = if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (isProtected) {
            // A missing token fails with a 401 ApiException before anything is sent.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder.header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // The offline guard applies only to protected calls when online recovery is configured.
        // Business reads and paths ending in "/resolve" still pass when OnlineNetworkState reports
        // no network.
        if (isProtected && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // For paths with no upload stage, uploadToken stays null, and end still receives it in
        // finally.
        val uploadStage = ImageTransferProgress.stage(request.url.encodedPath)
        val uploadToken = uploadStage?.let(ImageTransferProgress::begin)
        try {
            return try {
                // With online recovery, executeHttp gets a progress object and BufferedRequestCall
                // as its executor. Otherwise the request goes straight to the buffered read-retry
                // path.
                val response = if (isProtected && transport.onlineRecovery != null) {
                    transport.onlineRecovery!!.executeHttp(
                        request,
                        ApiEnvelopeDecoder(transport, typeOf<CustomerDeliveryWorkItemPayload>()),
                        ReadRetryExecutor(transport)
                    )
                } else {
                    transport.executeBufferedWithReadRetry(request)
                }
                decode(response)
            } catch (exception: ApiResponseException) {
                throw exception
            } catch (exception: ApiException) {
                // A busy or lost interlock rejects the payment window token, except on the
                // purchase-payment-lock path itself.
                if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !request.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                if (isProtected) {
                    transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
                }
                throw exception
            } catch (exception: IOException) {
                // If the scope was cancelled, ensureActive throws CancellationException, so the
                // IOException is not reported as ApiNetworkException.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(exception)
            }
        } finally {
            ImageTransferProgress.end(uploadToken)
        }
    }

    private fun decode(response: BufferedApiResponse): CustomerDeliveryWorkItemPayload {
        val json = transport.json
        if (response.isSuccessful) {
            // A successful status whose body does not fit the envelope shape becomes an
            // ApiResponseException.
            return try {
                json.decodeFromString(
                    ApiEnvelope.serializer(CustomerDeliveryWorkItemPayload.serializer()),
                    response.body
                ).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        }
        // Parsing the error envelope fails softly. A body of any other shape gives null, and the
        // fallbacks apply: a 503 yields code "HTTP_503", the generic message, the response's
        // requestId and no details.
        val envelope = runCatching {
            json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
}
