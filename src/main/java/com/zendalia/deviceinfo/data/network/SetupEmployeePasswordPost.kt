/*
 * Sends one prepared request and returns the BootstrapPayload from its JSON envelope. When
 * guarded, it takes a cancellation identity, adds the bearer token and payment-window binding, and
 * refuses non-read submissions while offline. It then sends through online recovery if one is set,
 * and otherwise directly with read retry. Failures become ApiException types, and image-transfer
 * progress is closed on every exit.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class SetupEmployeePasswordPost(
    private val guarded: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): BootstrapPayload {
        var cancellationIdentity: CancellationNetworkIdentity? = null
        // The identity is taken from the path before any headers are added. It is passed to
        // rejected() only when an ApiException is caught below.
        if (guarded) cancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        if (guarded) {
            // A missing token fails before the try block, so no progress is started and the
            // cancellation boundary is not told.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val httpRequest = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // This blocks sending while offline only for guarded, recovery-backed, non-read requests
        // whose path does not end in "/resolve". For example, an offline guarded POST to an orders
        // path throws a 409 here.
        if (
            guarded &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !httpRequest.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
        }
        // The key is null when stage() returns null; end() in finally still receives it on every
        // exit.
        val progressKey = ImageTransferProgress.stage(httpRequest.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            // Recovery gets a decoder for replayed response text and a lambda that performs the
            // actual send.
            val response = if (guarded && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    httpRequest,
                    { text -> transport.json.decodeFromString<ApiEnvelope<BootstrapPayload>>(text).data },
                ) {
                    transport.executeBufferedWithReadRetry(it)
                }
            } else {
                transport.executeBufferedWithReadRetry(httpRequest)
            }
            if (!response.isSuccessful) {
                // Parsing the error body is best-effort. A 503 with no readable envelope becomes
                // code "HTTP_503" with the generic message.
                val envelope = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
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
            return try {
                transport.json.decodeFromString<ApiEnvelope<BootstrapPayload>>(response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } catch (exception: ApiResponseException) {
            // Rethrown as is, skipping the payment and cancellation handling below.
            throw exception
        } catch (error: IOException) {
            // If the scope was cancelled, this throws cancellation instead of wrapping the IO
            // failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } catch (exception: ApiException) {
            // A busy or lost interlock rejects the payment window token, except on the lock
            // endpoint itself.
            if (
                exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (guarded) transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
            throw exception
        } finally {
            ImageTransferProgress.end(progressKey)
        }
    }
}
