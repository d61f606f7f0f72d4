/*
 * Sends one prepared HTTP request and returns the StoreCustomerPayload found in the data field of
 * the response envelope. Protected calls first register with the transport's cancellation boundary
 * and add a bearer token and payment interlock headers. They may also be refused while offline.
 * The request then goes through online recovery when it is configured, or otherwise straight to
 * the buffered read-retry executor. Failures leave as ApiException, ApiResponseException or
 * ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class PurchaseEstimatePutAction(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend operator fun invoke(scope: CoroutineScope): StoreCustomerPayload {
            // Reads the path from a throwaway build of the builder before the headers are added.
            // The identity is null for unprotected calls or when there is no boundary, and it is
            // handed back on rejection.
            val cancellationIdentity = if (isProtected) {
                transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
            } else {
                null
            }
            if (isProtected) {
                // A missing token fails with status 401 before anything is sent.
                val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
                builder.header("Authorization", "Bearer $token")
                builder.header("X-Payment-Interlock-Protocol", "1")
                PaymentWindowToken.bind(builder)
            }
            attachSupportDeviceContext(builder, transport.deviceContextProvider)
            val request = builder.header("Accept", "application/json")
                .header("X-Employee-Access-Protocol", "1")
                .header("Cache-Control", "no-store")
                .build()
            // Blocks only protected requests that are not business reads, and only while online
            // recovery exists and the network is unavailable. Paths ending in /resolve still go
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
            val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
            // Stays null for paths that have no transfer stage, so the call in finally receives
            // null.
            val imageTransferToken = imageTransferStage?.let(ImageTransferProgress::begin)
            return try {
                val response = if (isProtected && transport.onlineRecovery != null) {
                    // Gives recovery the same buffered executor, so each attempt it makes still
                    // gets the read retry.
                    transport.onlineRecovery!!.executeHttp(
                        request,
                        ApiEnvelopeDecoder(transport, typeOf<StoreCustomerPayload>()),
                        ReadRetryExecutor(transport)
                    )
                } else {
                    transport.executeBufferedWithReadRetry(request)
                }
                if (!response.isSuccessful) {
                    // A body that does not decode as an error envelope falls back to HTTP_<status>
                    // and a generic message. For example, a 502 becomes HTTP_502, and the request
                    // id then comes from the response itself.
                    val envelope = runCatching {
                        transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                    }.getOrNull()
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
                try {
                    transport.json.decodeFromString<ApiEnvelope<StoreCustomerPayload>>(response.body).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            } catch (error: ApiException) {
                // This also catches the ApiException thrown above, so server errors reach this
                // point. The lock endpoint's own interlock errors leave the window token alone.
                if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !request.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                if (isProtected) {
                    transport.cancellationBoundary?.rejected(cancellationIdentity, error)
                }
                throw error
            } catch (error: ApiResponseException) {
                // Malformed responses are passed on as they are, not as network failures.
                throw error
            } catch (error: IOException) {
                // When the scope is cancelled, this throws cancellation instead of reporting a
                // network failure.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(error)
            } finally {
                ImageTransferProgress.end(imageTransferToken)
            }
    }
}
