/*
 * Sends one built HTTP request and returns the JSON envelope's data as an AuthPayload. Protected
 * requests first register with the cancellation boundary, add the stored bearer token and
 * payment-window headers, and may be refused while offline. They then go through online recovery
 * if it is configured, and otherwise through the transport's buffered retrying call. Error
 * responses become ApiException, I/O failures become ApiNetworkException, and image-transfer
 * progress is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

class AuthPostRequest(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    
    suspend fun execute(scope: CoroutineScope): AuthPayload {
        // The identity is taken from the URL before any headers are added, and is handed back to
        // rejected() if the call later fails with an ApiException.
        val cancellationIdentity = if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (isProtected) {
            // With no stored token the call fails with a 401 before any traffic; this is thrown
            // outside the try block, so the cancellation boundary is not told.
            val token = transport.tokenStore.load()
                ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401)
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
        // Only protected, non-read requests under online recovery are blocked while offline, and
        // paths ending in /resolve still pass.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                code = "ONLINE_NETWORK_REQUIRED",
                message = "网络不可用，暂时不能提交业务",
                statusCode = 409,
            )
        }
        // A handle exists only for paths that stage() recognizes; the finally block ends it on
        // every exit, even when it is null.
        val imageHandle = ImageTransferProgress.stage(request.url.encodedPath)
            ?.let(ImageTransferProgress::begin)
        try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                // Online recovery gets a decoder for success bodies, and the transport's retrying
                // call as the executor.
                transport.onlineRecovery!!.executeHttp(request, { body ->
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(AuthPayload.serializer()),
                        body,
                    ).data
                }, transport::executeBufferedWithReadRetry)
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // A body that is not an error envelope yields null, so the exception falls back to
                // defaults; a 502 with an HTML body gives code HTTP_502 and the response's own
                // request id.
                val error = runCatching {
                    transport.json.decodeFromString(
                        ApiErrorEnvelope.serializer(),
                        response.body,
                    )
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
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(AuthPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                // Wrapping keeps malformed success bodies out of the ApiException branch below.
                throw ApiResponseException(error)
            }
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // Checking cancellation first makes a cancelled coroutine throw CancellationException
            // instead of ApiNetworkException.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } catch (error: ApiException) {
            // Interlock busy or lost errors reject the payment window token, except when the
            // request is to the lock endpoint itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST")) {
                if (!request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                    PaymentWindowToken.reject()
                }
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            }
            throw error
        } finally {
            ImageTransferProgress.end(imageHandle)
        }
    }
}
