/*
 * Sends one store-activation bootstrap request and returns its decoded payload or throws a typed
 * exception. A protected call first notifies the cancellation boundary, then adds bearer and
 * interlock headers, and can be refused before sending while offline. Protected calls with online
 * recovery go through that recovery, with a decoder and executor built on the same transport.
 * Other calls use the buffered executor directly.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class ActivateStoreRequest(
    private val protectedCall: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): BootstrapPayload {
        // Stays null for unprotected calls or when no boundary is configured; the same value is
        // handed to rejected() if the call ends in ApiException.
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (protectedCall) {
            transport.cancellationBoundary?.let { boundary ->
                cancellationIdentity = boundary.beforeRequest(builder.build().url.encodedPath)
            }
        }
        if (protectedCall) {
            // A missing token fails with a 401 UNAUTHORIZED before any request is sent, though
            // beforeRequest has already run.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        // Built only after the auth and device-context headers are set, so the immutable request
        // carries all of them.
        val safeRequest = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // With recovery configured, a protected non-read request is refused with 409 while
        // offline, unless its path ends in /resolve.
        if (
            protectedCall &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(safeRequest.method, safeRequest.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !safeRequest.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                code = "ONLINE_NETWORK_REQUIRED",
                message = "网络不可用，暂时不能提交业务",
                statusCode = 409,
                requestId = null,
            )
        }
        // Null when the path has no transfer stage; the finally block passes it to end() either
        // way.
        val imageTransferStage = ImageTransferProgress.stage(safeRequest.url.encodedPath)
            ?.let(ImageTransferProgress::begin)
        try {
            val onlineRecovery = transport.onlineRecovery
            val response = if (protectedCall && onlineRecovery != null) {
                onlineRecovery.executeHttp(
                    safeRequest,
                    ActivateStoreDecodeBootstrap(transport),
                    ActivateStoreExecuteHttp(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(safeRequest)
            }
            if (response.isSuccessful) {
                // Only SerializationException is wrapped here; ApiResponseException is not an
                // ApiException, so it skips the interlock and boundary handling below.
                return try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(BootstrapPayload.serializer()),
                        response.body,
                    ).data
                } catch (e: SerializationException) {
                    throw ApiResponseException(e)
                }
            }
            // An unparseable error body yields null and every field falls back; for example, a
            // plain-text 503 becomes code HTTP_503 with the generic message.
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                code = error?.error?.code ?: "HTTP_${response.code}",
                message = error?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = error?.requestId ?: response.requestId,
                openTaskCount = error?.error?.details?.openTaskCount,
                paymentMethod = error?.error?.details?.paymentMethod,
                requiredAmount = error?.error?.details?.requiredAmount,
                availableAmount = error?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        } catch (e: ApiException) {
            // Also catches the ApiException thrown above. Interlock errors clear the payment
            // window token, except when they come from the lock endpoint itself.
            if (
                e.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !safeRequest.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protectedCall) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, e)
            }
            throw e
        } catch (e: ApiResponseException) {
            // Response decoding failures pass through without being wrapped as network errors.
            throw e
        } catch (e: IOException) {
            // A cancelled coroutine throws CancellationException here instead, so cancellation is
            // not reported as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(e)
        } finally {
            // Runs on success and on every exception path, including when the stage is null.
            ImageTransferProgress.end(imageTransferStage)
        }
    }
}
