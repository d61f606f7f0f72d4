/*
 * Sends one quick-match API call and turns the response into a QuickMatchPage or a typed
 * exception. Authenticated calls register their path with the cancellation boundary, get bearer
 * and interlock headers, and bind the payment window token. They go through online recovery when
 * it is configured; other calls use buffered execution with read retry. Failures surface as
 * ApiException, ApiResponseException or ApiNetworkException, and image-transfer progress is always
 * ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

private suspend fun CoroutineScope.executeQuickMatchesRequest(
    authenticated: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): QuickMatchPage {
    // The identity is captured before any headers are added so that a failed call can hand it back
    // to rejected(); it is null when unauthenticated or when there is no boundary.
    val cancellationIdentity = if (authenticated) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (authenticated) {
        // A missing token throws a 401 before the try block, so the boundary's rejected hook does
        // not run for it.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
            .header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Authenticated non-read requests fail fast with 409 when online recovery is configured and
    // the network is flagged unavailable, except paths ending in "/resolve".
    if (
        authenticated &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferToken = transferStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (authenticated && transport.onlineRecovery != null) {
            // The `!!` relies on the null check in the condition just above.
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<QuickMatchPage>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        val raw =
            response.body
        val envelope = if (response.isSuccessful) {
            try {
                transport.json.decodeFromString<ApiEnvelope<QuickMatchPage>>(raw)
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } else {
            // Error-body decode failures are swallowed, so each field falls back. A 502 with a
            // non-JSON body gives code "HTTP_502" and the response's own requestId.
            val errorEnvelope = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(raw)
            }.getOrNull()
            throw ApiException(
                code = errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = errorEnvelope?.requestId ?: response.requestId,
                openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
                paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
                requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
                availableAmount = errorEnvelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        return envelope.data
    } catch (error: ApiException) {
        // Interlock errors reject the payment window token unless they came from the lock endpoint
        // itself.
        if (
            error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (authenticated) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        // Malformed responses are passed on as they are, not reported as network failures.
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws CancellationException rather than reporting
        // a network failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
