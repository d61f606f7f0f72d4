/*
 * Runs one authenticated or plain HTTP exchange and returns the list of help-request summaries. A
 * guarded call adds the bearer token and the payment-interlock binding, and every call adds device
 * context and fixed headers. A guarded write under online recovery is refused while the network is
 * down. The request then goes through online recovery or the transport's buffered read-retry.
 * Failures come out as ApiException, ApiResponseException or ApiNetworkException, and the
 * image-transfer progress stage always ends.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

internal class SupportExchangeCall(
    private val guarded: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) : suspend (CoroutineScope) -> List<HelpRequestSummaryPayload> {
    override suspend fun invoke(receiver: CoroutineScope): List<HelpRequestSummaryPayload> {
        // The identity comes from the path before any headers are added, and it is reported back
        // to the boundary only when an ApiException follows.
        val identity = if (guarded) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        if (guarded) {
            // With no stored token the call fails with a 401 before anything is sent.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val prepared = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Business writes need a live network when online recovery is in use; reads and resolve calls are exempt.
        if (
            guarded &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(prepared.method, prepared.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !prepared.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // Phase is null for paths with no image-transfer stage, so no progress is begun.
        val phase = ImageTransferProgress.stage(prepared.url.encodedPath)
        val stage = phase?.let(ImageTransferProgress::begin)
        try {
            // The recovery layer gets the same buffered read-retry as its executor, so both routes
            // send the request the same way.
            val response = if (guarded && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(prepared, ApiEnvelopeDecoder(transport, typeOf<List<HelpRequestSummaryPayload>>()), ReadRetryExecutor(transport))
            } else {
                transport.executeBufferedWithReadRetry(prepared)
            }
            if (!response.isSuccessful) {
                // The error body is optional; fall back to the HTTP status when it cannot be parsed.
                val envelope = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
                // An unparseable body with status 503 becomes code "HTTP_503", and the envelope's
                // request id is preferred over the response's.
                throw ApiException(envelope?.error?.code ?: "HTTP_${response.code}", envelope?.error?.message ?: "服务器返回异常结果", response.code, envelope?.requestId ?: response.requestId, envelope?.error?.details?.openTaskCount, envelope?.error?.details?.paymentMethod, envelope?.error?.details?.requiredAmount, envelope?.error?.details?.availableAmount, response.retryAfterMillis)
            }
            // Only the envelope's data list is returned, and a malformed success body becomes
            // ApiResponseException.
            return try { transport.json.decodeFromString(ApiEnvelope.serializer(ListSerializer(HelpRequestSummaryPayload.serializer())), response.body).data } catch (error: SerializationException) { throw ApiResponseException(error) }
        } catch (error: ApiException) {
            // A lost or busy interlock drops the payment window token, except on the
            // lock-acquisition endpoint itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !prepared.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (guarded) transport.cancellationBoundary?.rejected(identity, error)
            throw error
        } catch (error: ApiResponseException) {
            // This is caught before IOException so a decoding failure is rethrown unchanged and
            // not wrapped as a network error.
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, cancellation surfaces here instead of
            // ApiNetworkException.
            receiver.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(stage)
        }
    }
}
