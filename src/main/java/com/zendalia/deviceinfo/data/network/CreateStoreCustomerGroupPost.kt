/*
 * Sends one prebuilt HTTP request and decodes the JSON envelope's data as a
 * StoreCustomerGroupPayload. Protected calls first register with the cancellation boundary, then
 * add token and payment-interlock headers. They are refused while offline unless they are reads,
 * and they go through onlineRecovery when it is present. Other calls use buffered execution with
 * read retry directly. A non-success response becomes an ApiException. Image-transfer progress
 * starts before the send and ends in finally on every path.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class CreateStoreCustomerGroupPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): StoreCustomerGroupPayload {
        // The path is taken before any headers are added, and the returned identity is handed back
        // to the boundary if the call is rejected.
        val cancellationIdentity = if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (isProtected) {
            // A missing token fails with a 401 UNAUTHORIZED before anything is sent.
            val token = transport.tokenStore.load()
                ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder.header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Only protected, non-read requests are blocked while offline, and paths ending in
        // /resolve still go through.
        if (isProtected && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                code = "ONLINE_NETWORK_REQUIRED",
                message = "网络不可用，暂时不能提交业务",
                statusCode = 409,
                requestId = null,
            )
        }
        // stage yields null for paths it does not track, so progressId may be null when it reaches
        // end.
        val progressId = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                // Recovery gets the request, a decoder that checks the body parses as the expected
                // envelope, and the buffered executor to send with.
                transport.onlineRecovery!!.executeHttp(
                    request,
                    // Checks that a recovered response body decodes as the expected payload.
                    { body -> transport.json.decodeFromString<ApiEnvelope<StoreCustomerGroupPayload>>(body).data },
                    { transport.executeBufferedWithReadRetry(it) },
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // A body that is not an error envelope gives null, so the code falls back to
                // something like HTTP_503 and the response's own requestId.
                val error = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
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
            }
            return try {
                transport.json.decodeFromString<ApiEnvelope<StoreCustomerGroupPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // Interlock busy or lost errors reset the payment window token, except on the lock
            // endpoint itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) PaymentWindowToken.reject()
            if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled this throws cancellation instead of reporting a network
            // error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progressId)
        }
    }
}
