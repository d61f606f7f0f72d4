/*
 * Runs one HTTP call that returns customer delivery order info, on the IO dispatcher. Protected
 * calls first consult the cancellation boundary, then get a bearer token, interlock headers and a
 * payment window binding before the shared headers are added. Protected calls go through online
 * recovery when it is configured; all other calls use the buffered read-retry path. A success body
 * is decoded from its envelope. A failure body is mapped to ApiException, which also notifies the
 * payment window and the boundary.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class CustomerDeliveryOrderRequest(
    private val protectedRequest: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(): CustomerDeliveryOrderInfo = withContext(Dispatchers.IO) {
        // The identity is taken from the path before any header is added. It is later passed to
        // rejected() on an ApiException. It stays null when the call is unprotected or no boundary
        // exists.
        val identity =
            if (protectedRequest) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        if (protectedRequest) {
            val token =
                transport.tokenStore.load()
                    ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request =
            builder
                .header("Accept", "application/json")
                .header("X-Employee-Access-Protocol", "1")
                .header("Cache-Control", "no-store")
                .build()
        val online = transport.onlineRecovery
        // Without network only reads (and resolve calls) may go through the recovery path
        if (
            protectedRequest &&
            online != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            // This is thrown before the transfer progress begins, so there is nothing for the
            // finally block to end.
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                409,
                null
            )
        }
        // Paths with no transfer stage give a null transfer, and end() still receives it in the
        // finally block.
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        val transfer = transferStage?.let(ImageTransferProgress::begin)
        try {
            val response =
                if (protectedRequest && online != null) {
                    online.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<CustomerDeliveryOrderInfo>()), ReadRetryExecutor(transport))
                } else {
                    transport.executeBufferedWithReadRetry(request)
                }
            if (response.isSuccessful) {
                return@withContext try {
                    transport.json
                        .decodeFromString(
                            ApiEnvelope.serializer(CustomerDeliveryOrderInfo.serializer()),
                            response.body
                        )
                        .data
                } catch (error: SerializationException) {
                    // The decode failure is wrapped here, and its own catch below rethrows it
                    // untouched, so neither the payment window nor the boundary reacts.
                    throw ApiResponseException(error)
                }
            } else {
                // Example: a 503 response with a body that cannot be parsed gives the code
                // "HTTP_503", the generic message and the request ID from the response.
                val envelope =
                    runCatching {
                            transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                        }
                        .getOrNull()
                throw ApiException(
                    envelope?.error?.code ?: "HTTP_${response.code}",
                    envelope?.error?.message
                        ?: "服务器返回异常结果",
                    response.code,
                    envelope?.requestId ?: response.requestId,
                    envelope?.error?.details?.openTaskCount,
                    envelope?.error?.details?.paymentMethod,
                    envelope?.error?.details?.requiredAmount,
                    envelope?.error?.details?.availableAmount,
                    response.retryAfterMillis
                )
            }
        } catch (error: ApiException) {
            // ApiExceptions thrown inside the try, such as the one built just above, land here
            // too. The lock endpoint itself is excluded, so its interlock errors leave the window
            // token alone.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
            if (protectedRequest) transport.cancellationBoundary?.rejected(identity, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this rethrows the cancellation instead of reporting
            // a network error.
            coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(transfer)
        }
    }
}
