/*
 * Sends one bootstrap request and returns the decoded payload, throwing typed API, network or
 * response errors. Protected calls go through the cancellation boundary, then get a stored bearer
 * token and a bound payment window. When online recovery is configured they run through it;
 * otherwise they go straight to the transport's buffered read-retry execution. An error response
 * becomes an ApiException that carries the envelope details. The image progress stage opened
 * before sending is always closed in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

private suspend fun CoroutineScope.ownerBootstrapExecute(
    transport: EggApiTransport,
    protected: Boolean,
    builder: Request.Builder,
): BootstrapPayload {
    // The identity is taken from the unbuilt path before any headers are added, and it is handed
    // back to rejected() if the call fails.
    val cancellationIdentity = if (protected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    var request = builder
    if (protected) {
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        request = request.header("Authorization", "Bearer $token")
            .header("X-Payment-Interlock-Protocol", "1")
            .also(PaymentWindowToken::bind)
    }
    attachSupportDeviceContext(request, transport.deviceContextProvider)
    val requestToSend = request.header("Accept", "application/json").header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store").build()
    // Protected writes fail fast while offline, but only when recovery is configured. Read
    // requests and paths ending in /resolve still go through.
    if (protected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(requestToSend.method, requestToSend.url.encodedPath) &&
        !OnlineNetworkState.available.value && !requestToSend.url.encodedPath.endsWith("/resolve")
    ) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    var stage: String? = null
    // The stage stays null unless the path maps to a transfer stage; end() in finally gets that
    // same value either way.
    ImageTransferProgress.stage(requestToSend.url.encodedPath)?.let { stage = ImageTransferProgress.begin(it) }
    return try {
        val response = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(requestToSend, ApiEnvelopeDecoder(transport, typeOf<BootstrapPayload>())) {
                transport.executeBufferedWithReadRetry(it)
            }
        } else {
            transport.executeBufferedWithReadRetry(requestToSend)
        }
        if (!response.isSuccessful) {
            // An unparsable error body leaves envelope null, so a 503 becomes code HTTP_503 with
            // the generic message.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
        try {
            transport.json.decodeFromString(ApiEnvelope.serializer(BootstrapPayload.serializer()), response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // A lost or busy payment interlock invalidates the bound payment window, except for the lock request itself
        val selProgramSchedule = error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !requestToSend.url.encodedPath.endsWith("/purchase-payment-lock")
        if (selProgramSchedule) PaymentWindowToken.reject()
        // Only ApiExceptions thrown inside the try reach the boundary; the missing-token and
        // offline throws above skip it.
        if (protected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // ensureActive rethrows cancellation first, so a cancelled coroutine is not reported as a
        // network failure.
        coroutineContext.ensureActive(); throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(stage)
    }
}
