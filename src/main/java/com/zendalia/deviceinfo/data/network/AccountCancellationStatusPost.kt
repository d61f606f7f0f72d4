/*
 * Sends one account-cancellation request and turns the reply into a receipt or a typed exception.
 * Protected calls first consult the cancellation boundary, add bearer-token and payment-interlock
 * headers, and refuse non-read requests while offline. Every call gets device context and no-store
 * headers. Protected calls run through online recovery when it is configured, and the others go
 * straight to buffered execution with read retry. Failures are mapped from the error envelope or
 * the HTTP status.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal suspend fun CoroutineScope.accountCancellationStatusPost(
    protectedCall: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): AccountCancellationReceipt {
    // The boundary is asked before any headers are added and is given only the path. The identity
    // it returns is passed back to rejected() if an ApiException follows.
    val cancellationIdentity = if (protectedCall) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protectedCall) {
        val token = transport.tokenStore.load()
        // A missing token throws a 401 before the try block, so neither the boundary nor the
        // payment window is notified.
        if (token == null) {
            throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        }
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
    // This applies only to protected, non-read requests with recovery present, and paths ending in
    // /resolve are exempt. It also throws before the try block.
    if (protectedCall &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null,
        )
    }
    // This is null when the path has no image stage, and end() still receives it in finally.
    val progressToken = ImageTransferProgress.stage(request.url.encodedPath)
        ?.let(ImageTransferProgress::begin)

    try {
        val response = if (protectedCall && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<AccountCancellationReceipt>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            try {
                return transport.json.decodeFromString<ApiEnvelope<AccountCancellationReceipt>>(
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        // A body that is not a valid error envelope yields null. A 503 then becomes code HTTP_503,
        // and the response's own request id is used.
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
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (error: ApiException) {
        // Interlock errors reject the payment window, except on the path that acquires the lock.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protectedCall) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws CancellationException instead of wrapping
        // the IOException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
