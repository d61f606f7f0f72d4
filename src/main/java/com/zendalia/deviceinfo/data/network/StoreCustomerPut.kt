/*
 * Sends one store-customer request and returns the decoded envelope data, or turns any failure
 * into a typed exception. Protected calls first register with the cancellation boundary, then get
 * the stored bearer token and the payment-window binding, and writes are refused while offline.
 * The request goes through online recovery when one is configured, which checks a recovered body
 * as a customer envelope; otherwise it goes through buffered execution with read retry. The
 * finally block ends the image progress whatever the outcome.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.storeCustomerPut(
    protected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreCustomerPayload {
    val cancellationIdentity = if (protected) {
        // The builder is built here only to read the path, before any auth or context headers are
        // added.
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else null
    if (protected) {
        // A missing token fails with 401 before any network call is made.
        val authToken = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $authToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Only protected, non-read calls made while online recovery exists and the network is not
    // known to be available are blocked, and paths ending in /resolve are exempt.
    if (
        protected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        OnlineNetworkState.available.value != true &&
        request.url.encodedPath.endsWith("/resolve").not()
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageProgressStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageProgressToken = imageProgressStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StoreCustomerPayload>()),
            ) { recoveredRequest -> transport.executeBufferedWithReadRetry(recoveredRequest) }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            return try {
                transport.json.decodeFromString<ApiEnvelope<StoreCustomerPayload>>(response.body).data
            } catch (cause: SerializationException) {
                throw ApiResponseException(cause)
            }
        }
        // If the error body does not parse, the code falls back to the HTTP status; for example, a
        // 503 with a non-JSON body becomes HTTP_503.
        val error = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
        }.getOrNull()
        throw ApiException(
            error?.error?.code ?: "HTTP_${response.code}",
            error?.error?.message ?: "服务器返回异常结果",
            response.code,
            error?.requestId ?: response.requestId,
            error?.error?.details?.openTaskCount,
            error?.error?.details?.paymentMethod,
            error?.error?.details?.requiredAmount,
            error?.error?.details?.availableAmount,
            response.retryAfterMillis,
        )
    } catch (error: ApiException) {
        // The interlock errors drop the payment-window token, except when they come from the
        // purchase-payment-lock call itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (protected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Malformed responses are passed on as-is instead of being reported as network failures.
        throw error
    } catch (cause: IOException) {
        // If the coroutine was cancelled, this throws a cancellation instead of reporting a
        // network failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(cause)
    } finally {
        // The token is null when the path has no progress stage.
        ImageTransferProgress.end(imageProgressToken)
    }
}
