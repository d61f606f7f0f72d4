/*
 * Performs one receipt-changing HTTP call and returns the decoded PurchaseReceiptResultPayload.
 * When guarded, it registers with the cancellation boundary, requires a stored token, adds the
 * auth and interlock headers, binds the payment window token, and refuses writes while offline.
 * Unguarded calls skip all of that. The request goes through online recovery when it is configured
 * and guarded, otherwise straight to the buffered transport. A non-success response becomes an
 * ApiException built from the error envelope, and failures reject the payment window or the
 * cancellation identity before being rethrown.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.executeReceiptModification(
    guarded: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): PurchaseReceiptResultPayload {
    // The identity is taken before any header is added so it can be handed back to rejected() on
    // failure; it is null when unguarded or when there is no boundary.
    val cancellationIdentity: CancellationNetworkIdentity? = if (guarded) {
        transport.cancellationBoundary?.beforeRequest(
            builder.build().url.encodedPath,
        )
    } else {
        null
    }
    if (guarded) {
        val accessToken = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Offline writes fail fast with 409 unless they are business reads or end in /resolve, so a
    // POST to .../resolve still proceeds with no network.
    if (guarded &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }

    // Only paths that ImageTransferProgress stages get an id, but end() in finally runs on every
    // outcome, even with a null id.
    val clientRequestId = ImageTransferProgress.stage(request.url.encodedPath)?.let { ImageTransferProgress.begin(it) }
    try {
        val response = if (guarded && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                { body ->
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(PurchaseReceiptResultPayload.serializer()),
                        body,
                    ).data
                },
                { retried -> transport.executeBufferedWithReadRetry(retried) },
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(PurchaseReceiptResultPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        // A body that is not a valid error envelope gives null, so the code falls back to
        // HTTP_<status> and the generic message.
        val envelope = runCatching {
            transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
        }.getOrNull()
        val details = envelope?.error?.details
        throw ApiException(
            envelope?.error?.code ?: "HTTP_${response.code}",
            envelope?.error?.message ?: "服务器返回异常结果",
            response.code,
            envelope?.requestId ?: response.requestId,
            details?.openTaskCount,
            details?.paymentMethod,
            details?.requiredAmount,
            details?.availableAmount,
            response.retryAfterMillis,
        )
    } catch (error: ApiException) {
        // Busy or lost interlock errors reset the payment window token, except on the lock
        // endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        if (guarded) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Already describes the failure; must not be wrapped as a network error.
        throw error
    } catch (error: IOException) {
        // A cancelled coroutine throws CancellationException here instead of a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(clientRequestId)
    }
}
