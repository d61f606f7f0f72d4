/*
 * Sends a request for a file-upload authorization and decodes the enveloped payload, turning every
 * failure into an API, response or network exception. Protected calls first consult the
 * cancellation boundary, then get a bearer token and payment-interlock headers. All calls get
 * device context and fixed no-store JSON headers. Protected writes fail fast while offline, and
 * protected calls go through online recovery when it is present, otherwise through buffered
 * read-retry execution. Upload progress is opened from the request path and always closed in the
 * finally block.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun lossEvidenceAuthorizationPost(
    scope: CoroutineScope,
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): FileUploadAuthorizationPayload {
            // The identity is taken from the path before any header is added, and it is handed
            // back to the boundary only when an ApiException escapes.
            val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(
                builder.build().url.encodedPath,
            ) else null
            if (isProtected) {
                // A missing token stops the call with a 401 before anything is sent.
                val token = transport.tokenStore.load() ?: throw ApiException(
                    "UNAUTHORIZED",
                    "请先登录",
                    401,
                    null,
                )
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
            // Blocks protected non-read requests with a 409 while the device is offline, but only
            // when online recovery is configured; paths ending in /resolve are still let through.
            if (isProtected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) &&
                !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")
            ) {
                throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
            }
            val uploadStage = ImageTransferProgress.stage(request.url.encodedPath)
            val uploadHandle = uploadStage?.let(ImageTransferProgress::begin)
            return try {
                // Online recovery gets the decoder for success bodies and a resend that runs with
                // resolveAuthorization set.
                val response = if (isProtected && transport.onlineRecovery != null) {
                    transport.onlineRecovery!!.executeHttp(
                        request,
                        {
                            transport.json.decodeFromString(
                                ApiEnvelope.serializer(FileUploadAuthorizationPayload.serializer()),
                                it,
                            ).data
                        },
                        ReadRetryExecutor(transport),
                    )
                } else {
                    transport.executeBufferedWithReadRetry(request)
                }
                if (response.isSuccessful) {
                    try {
                        return transport.json.decodeFromString(
                            ApiEnvelope.serializer(FileUploadAuthorizationPayload.serializer()),
                            response.body,
                        ).data
                    } catch (error: SerializationException) {
                        throw ApiResponseException(error)
                    }
                }
                // Error bodies are parsed leniently: a 503 with a non-JSON body ends as code
                // HTTP_503 with the response's own request id.
                val errorEnvelope = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
                // Interlock busy or lost errors drop the payment window token, except on the lock
                // request itself.
                if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !request.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
                throw error
            } catch (error: ApiResponseException) {
                throw error
            } catch (error: IOException) {
                // Rethrows cancellation if the scope was cancelled, so an aborted call is not
                // reported as a network failure.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(error)
            } finally {
                ImageTransferProgress.end(uploadHandle)
            }
}
