/*
 * Performs one help-request detail API call and returns the decoded payload. For protected
 * requests it first registers with the cancellation boundary, then adds the bearer token and
 * interlock headers. It attaches device context to every request and refuses some protected
 * requests while offline. The request runs through online recovery when that is configured,
 * otherwise through the transport's retrying executor, and image transfer progress is tracked
 * around the call. Successful bodies are decoded; failures become ApiException with server error
 * details, and IO errors become ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.collections.setOf
import kotlin.text.endsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

class AppealRequestBlock(
    /** 是否为需要登录的受保护请求。 */
    private val isProtected: Boolean,
    /** 所属的 API 传输层；提供 json、tokenStore 等。 */
    private val transport: EggApiTransport,
    /** 请求构建器；通过 build() 生成 Request。 */
    private val builder: Request.Builder
) {
    suspend fun run(scope: CoroutineScope): HelpRequestDetailPayload {
                    // Stays null for unprotected requests or when no boundary is configured; it is
                    // still passed to rejected() when an ApiException is caught.
                    var cancellationIdentity: CancellationNetworkIdentity? = null
                    if (isProtected) {
                        val protectedCancellationBoundary = transport.cancellationBoundary
                        if (protectedCancellationBoundary != null) {
                            // The builder is built here only to read the path; the headers added
                            // later do not change it.
                            val protectedPath = builder.build().url.encodedPath
                            cancellationIdentity = protectedCancellationBoundary.beforeRequest(protectedPath)
                        }
                    }
                    if (isProtected) {
                        // A missing token aborts with 401 UNAUTHORIZED before any network call is
                        // made.
                        val token = transport.tokenStore.load()
                            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
                        builder.header("Authorization", "Bearer $token")
                        builder.header("X-Payment-Interlock-Protocol", "1")
                        PaymentWindowToken.bind(builder)
                    }
                    attachSupportDeviceContext(builder, transport.deviceContextProvider)
                    val request: Request = builder
                        .header("Accept", "application/json")
                        .header("X-Employee-Access-Protocol", "1")
                        .header("Cache-Control", "no-store")
                        .build()
                    // The offline gate needs all five conditions, for example a protected request
                    // that isBusinessReadRequest rejects, sent while OnlineNetworkState reports no
                    // network and not ending in /resolve, fails with 409.
                    if (isProtected &&
                        transport.onlineRecovery != null &&
                        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
                        !OnlineNetworkState.available.value &&
                        !request.url.encodedPath.endsWith("/resolve")
                    ) {
                        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
                    }
                    // The id is non-null only when stage() recognises the path; the finally block
                    // always calls end(), passing null when nothing began.
                    val progressTransfer: String? = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
                    try {
                        // Recovery receives the decode check and the executor as callbacks, so it
                        // runs and validates the request through them.
                        val response = if (isProtected && transport.onlineRecovery != null) {
                            transport.onlineRecovery!!.executeHttp(
                                request,
                                AppealDecodeLambda(transport),
                                AppealExecuteLambda(transport)
                            )
                        } else {
                            transport.executeBufferedWithReadRetry(request)
                        }
                        if (response.isSuccessful) {
                            return try {
                                transport.json.decodeFromString(ApiEnvelope.serializer(HelpRequestDetailPayload.serializer()), response.body).data
                            } catch (error: SerializationException) {
                                // Decode failures become ApiResponseException, which the catch
                                // below rethrows unchanged, so it skips the interlock and
                                // cancellation handling.
                                throw ApiResponseException(error)
                            }
                        }
                        // A body that is not a valid ApiErrorEnvelope yields null and the
                        // fallbacks apply; for example, an HTTP 502 with an HTML body gives code
                        // HTTP_502, the generic message, and the response's own request id.
                        val parsedError = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
                        val errorCode = parsedError?.error?.code ?: "HTTP_${response.code}"
                        val errorMessage = parsedError?.error?.message ?: "服务器返回异常结果"
                        val requestId = parsedError?.requestId ?: response.requestId
                        throw ApiException(
                            errorCode,
                            errorMessage,
                            response.code,
                            requestId,
                            openTaskCount = parsedError?.error?.details?.openTaskCount,
                            paymentMethod = parsedError?.error?.details?.paymentMethod,
                            requiredAmount = parsedError?.error?.details?.requiredAmount,
                            availableAmount = parsedError?.error?.details?.availableAmount,
                            retryAfterMillis = response.retryAfterMillis
                        )
                    } catch (error: ApiException) {
                        // Interlock busy or lost errors reject the payment window token, except
                        // when the request path ends in /purchase-payment-lock.
                        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                            !request.url.encodedPath.endsWith("/purchase-payment-lock")
                        ) {
                            PaymentWindowToken.reject()
                        }
                        // The ApiException thrown above for a non-success response is also caught
                        // here, so server errors and recovery errors both reach this handling
                        // before being rethrown.
                        if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
                        throw error
                    } catch (error: ApiResponseException) {
                        throw error
                    } catch (error: IOException) {
                        // If the coroutine was cancelled, this throws CancellationException
                        // instead of reporting a network failure.
                        scope.coroutineContext.ensureActive()
                        throw ApiNetworkException(error)
                    } finally {
                        ImageTransferProgress.end(progressTransfer)
                    }
    }
}
