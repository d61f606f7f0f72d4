/*
 * Sends one caller-built request and returns the data object of its JSON success envelope.
 * Protected calls get an identity from the cancellation boundary, the stored bearer token, the
 * interlock headers and a bound payment window token, and writes are refused while offline. They
 * go through onlineRecovery when it is set, and otherwise through the buffered read-retry path.
 * Failed statuses become ApiException, undecodable success bodies ApiResponseException, and I/O
 * errors ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

internal suspend fun CoroutineScope.executeDeliveryCompletion(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): JsonObject {
                // The identity comes from the path before any headers are added, and it is passed
                // back to the boundary only if the call later fails with an ApiException.
                val identity = if (isProtected) {
                    transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
                } else {
                    null
                }
                if (isProtected) {
                    // Without a stored token, the call fails with a 401 before anything is sent.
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
                // Offline, a protected call stops here only when onlineRecovery is set and the
                // request is neither a business read nor a path ending in /resolve; this check
                // runs before the try, so its error skips the handling below.
                if (
                    isProtected &&
                    transport.onlineRecovery != null &&
                    !isBusinessReadRequest(request.method, request.url.encodedPath) &&
                    !OnlineNetworkState.available.value &&
                    !request.url.encodedPath.endsWith("/resolve")
                ) {
                    throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
                }
                val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
                // A path with no stage leaves transfer null, and end in the finally block still
                // receives it.
                val transfer = transferStage?.let(ImageTransferProgress::begin)
                return try {
                    // The lambdas let recovery validate a success body by decoding the envelope,
                    // and prefer the body's error when its code is one of the two payment
                    // interlock codes.
                    val response = if (isProtected && transport.onlineRecovery != null) {
                        transport.onlineRecovery!!.executeHttp(
                            request,
                            {
                                transport.json.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), it).data
                                Unit
                            },
                            ReadRetryExecutor(transport)
                        )
                    } else {
                        transport.executeBufferedWithReadRetry(request)
                    }
                    if (!response.isSuccessful) {
                        // An unreadable error body falls back to generic values, so a 503 with no
                        // envelope gives code HTTP_503 and the response's own request id.
                        val envelope = runCatching {
                            transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                        }.getOrNull()
                        val details = envelope?.error?.details
                        throw ApiException(
                            code = envelope?.error?.code ?: "HTTP_${response.code}",
                            message = envelope?.error?.message ?: "服务器返回异常结果",
                            statusCode = response.code,
                            requestId = envelope?.requestId ?: response.requestId,
                            openTaskCount = details?.openTaskCount,
                            paymentMethod = details?.paymentMethod,
                            requiredAmount = details?.requiredAmount,
                            availableAmount = details?.availableAmount,
                            retryAfterMillis = response.retryAfterMillis
                        )
                    }
                    // A success body that does not decode is wrapped so that the catch for
                    // malformed responses passes it on unchanged.
                    try {
                        transport.json.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), response.body).data
                    } catch (error: SerializationException) {
                        throw ApiResponseException(error)
                    }
                } catch (error: ApiException) {
                    // Interlock errors drop the payment window token, except when the failing
                    // request is the one acquiring the purchase payment lock.
                    if (
                        error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                        !request.url.encodedPath.endsWith("/purchase-payment-lock")
                    ) {
                        PaymentWindowToken.reject()
                    }
                    if (isProtected) {
                        transport.cancellationBoundary?.rejected(identity, error)
                    }
                    throw error
                } catch (error: ApiResponseException) {
                    // Malformed responses are passed on as they are, not as network errors.
                    throw error
                } catch (error: IOException) {
                    // If the coroutine was cancelled, this throws cancellation instead of
                    // reporting a network error.
                    coroutineContext.ensureActive()
                    throw ApiNetworkException(error)
                } finally {
                    ImageTransferProgress.end(transfer)
                }
}
