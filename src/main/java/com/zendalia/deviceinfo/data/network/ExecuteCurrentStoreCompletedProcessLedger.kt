/*
 * Performs one HTTP call that returns a store's completed-process ledger, decoding the JSON
 * envelope into its payload. Protected calls may first register with a cancellation boundary, then
 * get a bearer token and payment-interlock headers. Protected writes are refused while offline,
 * and protected calls go through online recovery when it is configured. Failures are mapped this
 * way: a non-2xx body becomes ApiException, bad JSON becomes ApiResponseException, and IO errors
 * become ApiNetworkException after a cancellation check.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun executeCurrentStoreCompletedProcessLedger(scope: CoroutineScope, protected: Boolean, transport: EggApiTransport, builder: Request.Builder): StoreCompletedProcessLedgerPayload {
    // The boundary sees the path before any headers are added, and its returned identity is handed
    // back if the call is rejected.
    val cancelIdentity = if (protected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protected) {
        // A missing token fails with a 401 ApiException before any network traffic.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Protected writes need the network unless they only read or resolve
    if (protected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // Progress tracking starts only for paths that stage() maps; otherwise the id stays null and
    // end() in finally gets null.
    val operationId = ImageTransferProgress.stage(request.url.encodedPath)?.let { ImageTransferProgress.begin(it) }
    try {
        val response = if (protected && transport.onlineRecovery != null)
            transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<StoreCompletedProcessLedgerPayload>())) { transport.executeBufferedWithReadRetry(it) }
        else
            transport.executeBufferedWithReadRetry(request)
        if (!response.isSuccessful) {
            // If the error body does not decode as an ApiErrorEnvelope, the code falls back to
            // HTTP_<status>, such as HTTP_503, with a generic message.
            val error = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
            throw ApiException(error?.error?.code ?: "HTTP_${response.code}", error?.error?.message ?: "服务器返回异常结果", response.code, error?.requestId ?: response.requestId, error?.error?.details?.openTaskCount, error?.error?.details?.paymentMethod, error?.error?.details?.requiredAmount, error?.error?.details?.availableAmount, response.retryAfterMillis)
        }
        return try {
            transport.json.decodeFromString(ApiEnvelope.serializer(StoreCompletedProcessLedgerPayload.serializer()), response.body).data
        } catch (error: SerializationException) { throw ApiResponseException(error) }
    } catch (error: ApiException) {
        // A busy or lost interlock rejects the payment window token, except on the lock endpoint
        // itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (protected) transport.cancellationBoundary?.rejected(cancelIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled during IO, this throws cancellation instead of a network
        // error.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(operationId)
    }
}
