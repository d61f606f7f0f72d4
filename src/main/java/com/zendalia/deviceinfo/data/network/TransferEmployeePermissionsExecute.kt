/*
 * Performs one API call and decodes its body into an EmployeePermissionTransferPayload. For
 * protected requests it first notes the call with the cancellation boundary, adds the bearer token
 * and payment-interlock headers, and binds the payment window token. Device context and fixed
 * headers are then added to every request. A protected write is refused while offline, and the
 * call runs through online recovery when the transport has it, otherwise through buffered
 * execution with read retry. Failures come out as ApiException, ApiResponseException or
 * ApiNetworkException, and image transfer progress is always closed in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun transferEmployeePermissionsExecute(
    scope: CoroutineScope,
    protectedRequest: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): EmployeePermissionTransferPayload {
            // The identity is taken from the path before any headers are set, and it is handed
            // back to rejected if an ApiException follows.
            val cancellableIdentity = if (protectedRequest) {
                transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
            } else {
                null
            }
            if (protectedRequest) {
                // With no stored token the call fails with 401 before anything is sent.
                val token = transport.tokenStore.load()
                    ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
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
            // Read requests and paths ending in /resolve still go out while offline. A protected
            // non-read POST while offline fails with 409.
            if (
                protectedRequest &&
                transport.onlineRecovery != null &&
                !isBusinessReadRequest(request.method, request.url.encodedPath) &&
                !OnlineNetworkState.available.value &&
                !request.url.encodedPath.endsWith("/resolve")
            ) {
                throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
            }
            val stage = ImageTransferProgress.stage(request.url.encodedPath)
            // The finally block always passes this value to end; it is null when the path has no
            // stage.
            val progressToken = stage?.let(ImageTransferProgress::begin)
            return try {
                val response = if (protectedRequest && transport.onlineRecovery != null) {
                    transport.onlineRecovery!!.executeHttp(
                        request,
                        ApiEnvelopeDecoder(transport, typeOf<EmployeePermissionTransferPayload>()),
                    ) { transport.executeBufferedWithReadRetry(it) }
                } else {
                    transport.executeBufferedWithReadRetry(request)
                }
                if (!response.isSuccessful) {
                    // The error envelope is optional; fall back to the HTTP status when it can't be read.
                    val envelope = runCatching {
                        transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                    }.getOrNull()
                    // Each field falls back when the envelope is missing or unreadable, so a bare
                    // 503 yields code HTTP_503.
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
                try {
                    transport.json.decodeFromString(ApiEnvelope.serializer(EmployeePermissionTransferPayload.serializer()), response.body).data
                } catch (e: SerializationException) {
                    throw ApiResponseException(e)
                }
            } catch (e: ApiException) {
                // A busy or lost interlock drops the payment window token, except on the lock
                // endpoint itself.
                if (e.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !request.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                if (protectedRequest) transport.cancellationBoundary?.rejected(cancellableIdentity, e)
                throw e
            } catch (e: ApiResponseException) {
                throw e
            } catch (e: IOException) {
                // If the coroutine was cancelled, this throws CancellationException instead of
                // reporting a network failure.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(e)
            } finally {
                ImageTransferProgress.end(progressToken)
            }
}
