/*
 * Sends one request that returns CommonRemarks and decodes its JSON envelope. Protected requests
 * first get a token, payment-window and interlock headers, then go through the online recovery
 * helper when one is configured; all other requests use the buffered transport with read retry.
 * Non-2xx replies become ApiException built from the error envelope, undecodable success bodies
 * become ApiResponseException, and I/O errors become ApiNetworkException. The image transfer stage
 * is ended on every path.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.CommonRemarks
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class MutateCommonRemarkExecution(
    private val protectedRequest: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun execute(scope: CoroutineScope): CommonRemarks {
        val cancellationIdentity = if (protectedRequest) {
            // The identity is taken from a build made before auth headers are added. It is handed
            // back to the boundary when an ApiException ends the call.
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (protectedRequest) {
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
        // Writes are refused up front while offline. This applies only to protected requests when
        // recovery is configured, and not to business reads or paths ending in /resolve.
        if (protectedRequest && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // This is null when the path has no upload stage, and end still receives that null in the
        // finally block.
        val uploadStage = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            val recovery = transport.onlineRecovery
            val response = if (protectedRequest && recovery != null) {
                // The decoder lambda lets recovery check a replayed payload against the same
                // envelope type that is decoded below.
                recovery.executeHttp(
                    request,
                    { payload -> transport.json.decodeFromString<ApiEnvelope<CommonRemarks>>(payload).data },
                    { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) },
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                return try {
                    transport.json.decodeFromString<ApiEnvelope<CommonRemarks>>(response.body).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            }

            // If the error body cannot be parsed, the code falls back to HTTP_<status> and the
            // response's own request id.
            val errorEnvelope = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
            throw ApiException(
                errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                errorEnvelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                errorEnvelope?.requestId ?: response.requestId,
                errorEnvelope?.error?.details?.openTaskCount,
                errorEnvelope?.error?.details?.paymentMethod,
                errorEnvelope?.error?.details?.requiredAmount,
                errorEnvelope?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        } catch (error: ApiException) {
            // A busy or lost interlock drops the payment window token, except on the
            // lock-acquiring path itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (protectedRequest) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
        } catch (error: ApiResponseException) {
            // Malformed responses are passed on as they are, not reported as network failures.
            throw error
        } catch (error: IOException) {
            // A cancelled coroutine throws CancellationException here, so cancellation is not
            // reported as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(uploadStage)
        }
    }
}
