/*
 * Builds, sends and decodes one store customer call, and returns its payload or throws a typed
 * error. Protected calls first pass the cancellation boundary and get bearer and interlock
 * headers. They may then go through online recovery, which gets the decoder and the buffered call
 * as helpers. Failures end as ApiException, ApiResponseException or ApiNetworkException, and image
 * transfer progress is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class StoreCustomerRequest(
    private val protected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    /**
     * The scope is used only to rethrow cancellation when an IOException occurs.
     */
    suspend operator fun invoke(scope: CoroutineScope): StoreCustomerPayload {
        val identity = if (protected) {
            // The boundary sees the path before any auth header is attached, and the identity it
            // returns is handed back if the call is rejected.
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (protected) {
            // A missing token fails with 401 before any network call, and because this is outside
            // the try, the cancellation boundary is not told.
            val auth = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $auth")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Offline, protected writes are refused with 409 unless they are business reads or paths
        // ending in /resolve, and this also skips the rejection handling below.
        if (protected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
        // A path with no stage gives a null token, and the finally block still passes it to end.
        val progressToken = progressStage?.let { ImageTransferProgress.begin(it) }
        return try {
        val response = if (protected && transport.onlineRecovery != null) transport.onlineRecovery!!.executeHttp(request, StoreCustomerBodyDecoder(transport), StoreCustomerBufferedCall(transport)) else transport.executeBufferedWithReadRetry(request)
        if (!response.isSuccessful) {
            // An error body that does not decode falls back to HTTP_<status> and a generic
            // message, and the response's own request id is used when the body has none.
            val errorBody = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                code = errorBody?.error?.code ?: "HTTP_${response.code}",
                message = errorBody?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = errorBody?.requestId ?: response.requestId,
                openTaskCount = errorBody?.error?.details?.openTaskCount,
                paymentMethod = errorBody?.error?.details?.paymentMethod,
                requiredAmount = errorBody?.error?.details?.requiredAmount,
                availableAmount = errorBody?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        // Decode failures are wrapped so that the outer catch rethrows them without touching the
        // interlock or the boundary.
        return try {
            transport.json.decodeFromString(ApiEnvelope.serializer(StoreCustomerPayload.serializer()), response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
        } catch (error: ApiException) {
            // A busy or lost interlock drops the payment window token, except on the lock endpoint
            // itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
            if (protected) transport.cancellationBoundary?.rejected(identity, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws CancellationException instead of
            // reporting a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progressToken)
        }
    }
}
