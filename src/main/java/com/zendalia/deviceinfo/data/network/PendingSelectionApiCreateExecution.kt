/*
 * Sends one protected or unprotected request that creates a pending-selection page and returns the
 * decoded payload. Protected calls get a stored bearer token, interlock headers and a
 * payment-window binding. They go through online recovery with the create parser and retry when
 * recovery is configured, and otherwise use plain buffered execution with read retry. Error
 * responses become ApiException built from the error envelope, and I/O failures become
 * ApiNetworkException. The builder is changed in place with the added headers.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

class PendingSelectionApiCreateExecution(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend fun execute(scope: CoroutineScope): PendingSelectionPagePayload {
                // The cancellation identity is taken from the path before any headers are added,
                // and it is reported back to the boundary only if an ApiException is caught below.
                val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
                if (isProtected) {
                    // With no stored token this throws a 401 before the try block, so the boundary
                    // and the payment token are never notified.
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
                // Offline guard: a protected write, with recovery configured and no network, fails
                // with 409 before sending. Business reads and paths ending in /resolve still go
                // out.
                if (
                    isProtected &&
                    transport.onlineRecovery != null &&
                    !isBusinessReadRequest(request.method, request.url.encodedPath) &&
                    !OnlineNetworkState.available.value &&
                    !request.url.encodedPath.endsWith("/resolve")
                ) {
                    throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
                }
                // Progress is tracked only for paths that stage maps to a value, and the finally
                // block always ends it.
                val imageProgress = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
                try {
                    // If onlineRecovery is null, the elvis operator falls back to plain buffered
                    // execution.
                    val response = if (isProtected) {
                        transport.onlineRecovery?.executeHttp(
                            request,
                            ApiEnvelopeDecoder(transport, typeOf<PendingSelectionPagePayload>()),
                            ReadRetryExecutor(transport)
                        ) ?: transport.executeBufferedWithReadRetry(request)
                    } else {
                        transport.executeBufferedWithReadRetry(request)
                    }
                    val body = response.body
                    if (!response.isSuccessful) {
                        // An unparseable error body yields a null envelope, so a 503 with junk
                        // becomes code "HTTP_503", and the request id comes from the response.
                        val envelope = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), body) }.getOrNull()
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
                    // A success body that fails to deserialize is wrapped as ApiResponseException.
                    return try {
                        transport.json.decodeFromString(ApiEnvelope.serializer(PendingSelectionPagePayload.serializer()), body).data
                    } catch (error: SerializationException) {
                        throw ApiResponseException(error)
                    }
                } catch (error: ApiException) {
                    // This also catches the ApiException thrown above. A busy or lost interlock
                    // drops the payment window unless the lock endpoint itself failed.
                    if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                        PaymentWindowToken.reject()
                    }
                    if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
                    throw error
                } catch (error: ApiResponseException) {
                    throw error
                } catch (error: IOException) {
                    // If the coroutine was cancelled, this throws CancellationException rather
                    // than a network error.
                    scope.ensureActive()
                    throw ApiNetworkException(error)
                } finally {
                    ImageTransferProgress.end(imageProgress)
                }
    }
}
