/*
 * Sends one prepared store business-process request and decodes the payload from its envelope.
 * Protected calls get a bearer token plus interlock and payment-window headers, are checked
 * against the cancellation boundary, and go through online recovery when it exists. Recovery is
 * given a validator that decodes replayed bodies. Other calls use the buffered read-retry path
 * directly. HTTP errors become ApiException built from the error envelope, undecodable bodies
 * become ApiResponseException, and I/O errors become ApiNetworkException. The image-transfer
 * ticket is ended on every path.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class CloseStoreBusinessProcessPost internal constructor(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun execute(scope: CoroutineScope): StoreBusinessProcessPayload = with(transport) {
        // Captured from the path before any headers are added, and only for protected calls. It is
        // handed to the boundary's rejected callback when an ApiException ends the call.
        val cancellationWrite = if (isProtected) {
            cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        // A missing token fails with 401 before anything is sent, so an unauthenticated protected
        // call never reaches the network.
        if (isProtected) {
            val token = tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, deviceContextProvider)
        val request = builder.header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Offline guard: a protected, non-read call with recovery configured is refused with 409
        // while the network is marked unavailable. Paths ending in /resolve are exempt.
        if (isProtected && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val stage = ImageTransferProgress.stage(request.url.encodedPath)
        val ticket = stage?.let(ImageTransferProgress::begin)
        try {
            val response = if (isProtected && onlineRecovery != null) {
                onlineRecovery!!.executeHttp(
                    request,
                    { body ->
                        // Validates that a replayed response body can be decoded.
                        json.decodeFromString(
                            ApiEnvelope.serializer(StoreBusinessProcessPayload.serializer()),
                            body,
                        ).data
                    },
                ) { transport.executeBufferedWithReadRetry(it) }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // An error body that fails to decode is ignored. For example, a 503 with a
                // plain-text body becomes code HTTP_503 with the generic message and the
                // response's own request id.
                val errorEnvelope = runCatching {
                    json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                throw ApiException(
                    code = errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                    message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = errorEnvelope?.requestId ?: response.requestId,
                    openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
                    paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
                    requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
                    availableAmount = errorEnvelope?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            return try {
                json.decodeFromString(
                    ApiEnvelope.serializer(StoreBusinessProcessPayload.serializer()),
                    response.body,
                ).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } catch (exception: ApiException) {
            // Interlock errors clear the payment window token, except when the failing request is
            // the lock acquisition itself.
            if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                cancellationBoundary?.rejected(cancellationWrite, exception)
            }
            throw exception
        } catch (exception: ApiResponseException) {
            throw exception
        } catch (exception: IOException) {
            // If the scope was cancelled, this throws CancellationException, so an I/O error
            // caused by cancellation is not reported as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            ImageTransferProgress.end(ticket)
        }
    }
}
