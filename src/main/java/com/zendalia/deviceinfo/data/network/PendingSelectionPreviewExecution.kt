/*
 * Sends one pending-selection preview request and returns the decoded payload. It first adds
 * authorization, device-context and fixed protocol headers, and captures a cancellation identity
 * for protected calls. It then sends the request through online recovery when one exists for
 * protected calls, and otherwise through the transport's buffered read-retry path. Error bodies
 * become ApiException. When that happens, the payment window token may be rejected and the
 * cancellation boundary is told. Progress tracking for image transfers always ends in the finally
 * block.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal suspend fun executePendingSelectionPreview(
    scope: CoroutineScope,
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): PendingSelectionPreviewPayload {
            // This is captured before any header is added and stays null for unprotected calls or
            // when there is no boundary. Its only use is being passed to rejected() below.
            var cancellationIdentity: CancellationNetworkIdentity? = null
            if (isProtected) {
                transport.cancellationBoundary?.let { boundary ->
                    cancellationIdentity = boundary.beforeRequest(builder.build().url.encodedPath)
                }
            }
            if (isProtected) {
                // A missing token fails with 401 before anything is sent. This is thrown outside
                // the try, so the catch handlers below never see it.
                val token = transport.tokenStore.load()
                    ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
                builder.header("Authorization", "Bearer $token")
                builder.header("X-Payment-Interlock-Protocol", "1")
                PaymentWindowToken.bind(builder)
            }
            attachSupportDeviceContext(builder, transport.deviceContextProvider)
            // All later checks read this built request, so every header must be set before this
            // point.
            val httpRequest = builder
                .header("Accept", "application/json")
                .header("X-Employee-Access-Protocol", "1")
                .header("Cache-Control", "no-store")
                .build()
            // Business writes are refused while offline; reads and "/resolve" calls may still go out.
            if (isProtected &&
                transport.onlineRecovery != null &&
                !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath) &&
                !OnlineNetworkState.available.value &&
                !httpRequest.url.encodedPath.endsWith("/resolve")
            ) {
                // Example: a protected write while offline is refused here with 409 and is never
                // sent. A path ending in "/resolve" is still sent.
                throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
            }
            val progressStage = ImageTransferProgress.stage(httpRequest.url.encodedPath)
            // A token is only begun when the path has a stage, but the finally block ends it in
            // every case.
            val progressToken = progressStage?.let(ImageTransferProgress::begin)
            return try {
                val recovery = transport.onlineRecovery
                val response = if (isProtected && recovery != null) {
                    // The parser repeats the envelope decoding done below, and plain transfers
                    // fall back to the buffered read-retry call.
                    recovery.executeHttp(
                        httpRequest,
                        { body ->
                            transport.json.decodeFromString<ApiEnvelope<PendingSelectionPreviewPayload>>(body).data
                        },
                        { request -> transport.executeBufferedWithReadRetry(request) },
                    )
                } else {
                    transport.executeBufferedWithReadRetry(httpRequest)
                }

                if (response.isSuccessful) {
                    try {
                        // Decoding failures become ApiResponseException, which its own catch
                        // rethrows unchanged, so no interlock or boundary handling runs.
                        val envelope = transport.json.decodeFromString<ApiEnvelope<PendingSelectionPreviewPayload>>(response.body)
                        return envelope.data
                    } catch (exception: SerializationException) {
                        throw ApiResponseException(exception)
                    }
                }

                // A non-JSON error body does not fail here. For example, an HTML 503 page yields
                // the code "HTTP_503" and the generic message.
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
            } catch (exception: ApiException) {
                // A busy or lost payment interlock invalidates the bound payment window token.
                if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    // The lock endpoint itself is excluded, so its own interlock errors leave the
                    // token bound.
                    PaymentWindowToken.reject()
                }
                if (isProtected) {
                    transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
                }
                throw exception
            } catch (exception: ApiResponseException) {
                throw exception
            } catch (exception: IOException) {
                // If the scope was cancelled, this throws cancellation instead of reporting a
                // network failure.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(exception)
            } finally {
                ImageTransferProgress.end(progressToken)
            }
}
