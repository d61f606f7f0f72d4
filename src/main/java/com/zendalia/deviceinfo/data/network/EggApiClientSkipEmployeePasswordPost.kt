/*
 * Sends one request and returns its AuthPayload, a suspend function run with the caller's
 * CoroutineScope. For protected calls it records a cancellation identity and adds the bearer token
 * and payment interlock headers. It then adds the device context and fixed headers, and refuses
 * offline submissions. The request goes through online recovery when that is configured, or else
 * straight to the transport. The response is decoded into its data, or into an ApiException that
 * may reset the payment window token and notify the cancellation boundary.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class EggApiClientSkipEmployeePasswordPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) : suspend (CoroutineScope) -> AuthPayload {
    override suspend fun invoke(scope: CoroutineScope): AuthPayload {
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            // The builder is built here only to read the path, before any auth headers are added;
            // the identity is kept for rejected() if an ApiException follows.
            cancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        }
        if (isProtected) {
            // A missing token fails with 401 before any network call is made.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        val request = builder.header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // All five conditions must hold to refuse. For example, a protected POST that is not a
        // business read, sent while offline, fails with 409 unless its path ends in "/resolve".
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                409,
                null
            )
        }
        // stage() returns null for paths with no image transfer, so no progress is begun and end()
        // in finally gets null.
        val imageTransferId = ImageTransferProgress.stage(request.url.encodedPath)
            ?.let(ImageTransferProgress::begin)
        try {
            // Protected calls with recovery present go through executeHttp with the recovery and
            // execute callbacks; all others use the buffered call with read retry.
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<AuthPayload>()),
                    ReadRetryExecutor(transport)
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                return try {
                    transport.json
                        .decodeFromString(ApiEnvelope.serializer(AuthPayload.serializer()), response.body)
                        .data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            } else {
                // Error bodies are parsed only if possible; a 502 with an unreadable body becomes
                // code "HTTP_502" with the generic message.
                val errorPayload = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                throw ApiException(
                    errorPayload?.error?.code ?: "HTTP_${response.code}",
                    errorPayload?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    errorPayload?.requestId ?: response.requestId,
                    errorPayload?.error?.details?.openTaskCount,
                    errorPayload?.error?.details?.paymentMethod,
                    errorPayload?.error?.details?.requiredAmount,
                    errorPayload?.error?.details?.availableAmount,
                    response.retryAfterMillis
                )
            }
        } catch (error: ApiException) {
            // Interlock loss rejects the window token, except on the lock-acquiring path itself.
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
            // If the scope was cancelled, this throws cancellation instead of reporting a network
            // failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(imageTransferId)
        }
    }
}
