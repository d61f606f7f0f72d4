/*
 * Sends a built shipment request and returns the StoreShipmentPayload from the reply's envelope.
 * Protected calls get a cancellation-boundary marker, a bearer token, payment-interlock headers,
 * and an offline refusal for non-read submissions, then run through online recovery when it
 * exists. Failure replies become ApiException carrying the server's error details, and I/O
 * failures become ApiNetworkException. Image transfer progress always ends in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.storeShipmentPost(
    protected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): StoreShipmentPayload {
    // The boundary is taken from the path before headers are added and is kept only for protected
    // calls, so rejected() later gets this same value.
    val boundary = if (protected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // A missing stored token fails with status 401 before any network work.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request =
        builder.header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store").build()
    // Only protected, non-read requests with online recovery are refused offline, and paths ending
    // in "/resolve" pass anyway.
    if (protected && transport.onlineRecovery != null && !isBusinessReadRequest(
            request.method, request.url.encodedPath
        ) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null
        )
    }
    val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
    // progressTicket is null when the path has no stage, and end() receives it either way.
    val progressTicket = progressStage?.let(ImageTransferProgress::begin)
    return try {
        val response = if (protected && transport.onlineRecovery != null) {
            // A token handed back during recovery is saved to the token store.
            transport.onlineRecovery!!.executeHttp(
                request, ApiEnvelopeDecoder(transport, typeOf<StoreShipmentPayload>())
            ) { transport.executeBufferedWithReadRetry(it) }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(StoreShipmentPayload.serializer()), response.body
                ).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } else {
            // An unparseable error body falls back to code "HTTP_<status>", so a 503 gives
            // "HTTP_503".
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
                response.retryAfterMillis
            )
        }
    } catch (exception: ApiException) {
        // Busy or lost interlock errors reset the payment window token, except on the lock request
        // itself.
        if (exception.code in setOf(
                "PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST"
            ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        if (protected) transport.cancellationBoundary?.rejected(boundary, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        // Malformed responses are passed on as they are, not as network failures.
        throw exception
    } catch (exception: IOException) {
        // A cancelled coroutine throws its cancellation here instead of a network failure.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(progressTicket)
    }
}
