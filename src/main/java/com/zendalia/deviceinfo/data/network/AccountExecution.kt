/*
 * Builds, sends and decodes one account request, returning the ServicePointAccount or throwing a
 * typed exception. Protected calls first tell the cancellation boundary and attach the bearer
 * token, the interlock header and the payment window token, then the common headers are added.
 * Protected writes are refused while offline when onlineRecovery exists. The response comes
 * through onlineRecovery when present, otherwise from a direct buffered retry. Any ApiException
 * may also reject the payment window token and is reported to the cancellation boundary before
 * being rethrown.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import java.io.IOException

class AccountExecution(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: okhttp3.Request.Builder
) : suspend (CoroutineScope) -> ServicePointAccount {
    override suspend fun invoke(scope: CoroutineScope): ServicePointAccount {
                    // The boundary is called before any auth headers are added. The identity it
                    // returns is kept for rejected() further down. It is null when the call is
                    // unprotected or when no boundary is configured.
                    val cancellationIdentity = if (isProtected) {
                        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
                    } else null
                    if (isProtected) {
                        // A missing token fails with 401 before any network call, so the
                        // cancellation boundary has already been notified.
                        val token = transport.tokenStore.load()
                            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
                        builder.header("Authorization", "Bearer $token")
                        builder.header("X-Payment-Interlock-Protocol", "1")
                        PaymentWindowToken.bind(builder)
                    }
                    attachSupportDeviceContext(builder, transport.deviceContextProvider)
                    val request = builder.header("Accept", "application/json")
                        .header("X-Employee-Access-Protocol", "1")
                        .header("Cache-Control", "no-store")
                        .build()
                    // This offline guard applies only to protected calls when onlineRecovery is
                    // configured. Reads, as judged by isBusinessReadRequest, and paths ending in
                    // /resolve pass through. A non-read protected path with no network throws a
                    // 409 ONLINE_NETWORK_REQUIRED.
                    if (isProtected && transport.onlineRecovery != null &&
                        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
                        !OnlineNetworkState.available.value &&
                        !request.url.encodedPath.endsWith("/resolve")
                    ) throw ApiException(
                        "ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409
                    )
                    // imageStage is null for non-image paths. It is closed in the finally block on
                    // every outcome.
                    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
                        ?.let(ImageTransferProgress::begin)
                    try {
                        val response = if (isProtected && transport.onlineRecovery != null) {
                            transport.onlineRecovery!!.executeHttp(
                                request, AccountBodyParser(transport), AccountRequestExecutor(transport)
                            )
                        } else transport.executeBufferedWithReadRetry(request)
                        if (!response.isSuccessful) {
                            // If the error body does not decode, serverError is null, so a 502
                            // becomes code HTTP_502 with the generic message and the response's
                            // own requestId.
                            val serverError = runCatching {
                                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                            }.getOrNull()
                            val error = serverError?.error
                            throw ApiException(
                                code = error?.code ?: "HTTP_${response.code}",
                                message = error?.message ?: "服务器返回异常结果",
                                statusCode = response.code,
                                requestId = serverError?.requestId ?: response.requestId,
                                openTaskCount = error?.details?.openTaskCount,
                                paymentMethod = error?.details?.paymentMethod,
                                requiredAmount = error?.details?.requiredAmount,
                                availableAmount = error?.details?.availableAmount,
                                retryAfterMillis = response.retryAfterMillis
                            )
                        }
                        try {
                            // Only the envelope's data is returned.
                            return transport.json.decodeFromString<ApiEnvelope<ServicePointAccount>>(
                                response.body
                            ).data
                        } catch (exception: SerializationException) {
                            // Wrapping it here keeps a decode failure apart from IOException
                            // handling below, so it is never reported as a network failure.
                            throw ApiResponseException(exception)
                        }
                    } catch (exception: ApiException) {
                        // Interlock busy or lost errors invalidate the payment window token. The
                        // exception is the lock-acquisition endpoint itself.
                        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                            !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                            PaymentWindowToken.reject()
                        }
                        if (isProtected) {
                            // The rejection is matched to the identity obtained before the request
                            // was built.
                            transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
                        }
                        throw exception
                    } catch (exception: ApiResponseException) {
                        // Passed through unchanged so it is not wrapped as a network failure
                        throw exception
                    } catch (exception: IOException) {
                        // If the coroutine was cancelled, this throws CancellationException, so
                        // cancellation is not reported as a network failure.
                        scope.coroutineContext.ensureActive()
                        throw ApiNetworkException(exception)
                    } finally {
                        // This runs on success and on every exception path, so a begun image stage
                        // is always ended.
                        ImageTransferProgress.end(imageStage)
                    }
    }
}
