/*
 * Sends one HTTP request built from the given builder and decodes the enveloped work-item payload
 * from its response. For protected calls it first registers the path with the cancellation
 * boundary, then attaches the bearer token and interlock headers, and refuses writes while
 * offline. The request then runs either through online recovery, with a status checker and a send
 * step, or straight through the transport's read-retry path. Failures surface as API,
 * response-decoding or network exceptions, and any image transfer stage opened for the path is
 * always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class CustomerDeliveryReturnRefundPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): CustomerDeliveryWorkItemPayload {
        // The identity is taken before any header is added; it stays null for unprotected calls or
        // when no boundary is configured.
        val identity = if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (isProtected) {
            // A missing token fails with a 401 before any network traffic.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
        // The offline guard applies only to protected writes when recovery exists; read requests
        // and paths ending in "/resolve" still go out.
        if (isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // A null stage means no progress is tracked, and end then receives null.
        val stage = ImageTransferProgress.stage(request.url.encodedPath)
        val transfer = stage?.let(ImageTransferProgress::begin)
        return try {
            val response = execute(request)
            parse(response)
        } catch (error: ApiException) {
            rejected(identity, request, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // Rethrows cancellation first, so an I/O error caused by a cancelled scope is not
            // reported as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(transfer)
        }
    }

    private suspend fun execute(request: Request): BufferedApiResponse {
        val recovery = transport.onlineRecovery
        // Recovery is used only for protected calls, with the plain execute step as its send
        // function.
        return if (isProtected && recovery != null) {
            recovery.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<CustomerDeliveryWorkItemPayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
    }

    private fun parse(response: BufferedApiResponse): CustomerDeliveryWorkItemPayload {
        if (!response.isSuccessful) {
            // A body that is not a valid error envelope is ignored, so a 502 with an HTML body
            // becomes code HTTP_502 with the response's own request id.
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
                response.retryAfterMillis,
            )
        }
        return try {
            transport.json
                .decodeFromString(
                    ApiEnvelope.serializer(CustomerDeliveryWorkItemPayload.serializer()),
                    response.body,
                ).data
        } catch (error: SerializationException) {
            // Invoke rethrows this without notifying the boundary.
            throw ApiResponseException(error)
        }
    }

    // Drops the payment window when the server reports the interlock as busy or lost.
    private suspend fun rejected(
        identity: CancellationNetworkIdentity?,
        request: Request,
        error: ApiException,
    ) {
        // Requests to the lock endpoint itself never reject the window, even on these codes.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
    }
}
