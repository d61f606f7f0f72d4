/*
 * Sends one request whose successful response is a store payment configuration payload, and turns
 * failures into typed exceptions. Protected calls first check a cancellation boundary, then attach
 * a bearer token and the payment window token. A protected write is refused while offline. The
 * request then runs, through online recovery when it is configured, and the enveloped data is
 * decoded. Error responses become ApiException, and the catch blocks clear the payment window or
 * notify the cancellation boundary before rethrowing.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.replaceStorePaymentMethodsRequest(scope: CoroutineScope, isProtected: Boolean, builder: Request.Builder): StorePaymentConfigurationPayload {
        var cancellationIdentity: CancellationNetworkIdentity? = null
        // The identity is taken from the path before any headers are added, and it is handed back
        // to the cancellation boundary if the call is rejected.
        if (isProtected) cancellationIdentity = cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        if (isProtected) {
            // A missing token fails with a 401 ApiException before anything is sent.
            val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Only protected non-read requests are blocked, and only when online recovery exists and
        // the network is unavailable; paths ending in /resolve still go through.
        if (isProtected && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        // The handle is null unless the path has a transfer stage, and the finally block ends it
        // however the call exits.
        val progressHandle: String? = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            val bufferedResponse = if (isProtected && onlineRecovery != null) onlineRecovery!!.executeHttp(request, storeProgressCallback(this)) { executeBufferedWithReadRetry(it) }
                else executeBufferedWithReadRetry(request)
            if (bufferedResponse.isSuccessful) {
                return try {
                    json.decodeFromString(ApiEnvelope.serializer(StorePaymentConfigurationPayload.serializer()), bufferedResponse.body).data
                } catch (exception: SerializationException) {
                    throw ApiResponseException(exception)
                }
            }
            // If the error body cannot be decoded, the code falls back to the status, so a 503
            // becomes HTTP_503 with the generic message.
            val errorEnvelope = runCatching {
                json.decodeFromString(ApiErrorEnvelope.serializer(), bufferedResponse.body)
            }.getOrNull()
            throw ApiException(
                errorEnvelope?.error?.code ?: "HTTP_${bufferedResponse.code}",
                errorEnvelope?.error?.message ?: "服务器返回异常结果",
                bufferedResponse.code,
                errorEnvelope?.requestId ?: bufferedResponse.requestId,
                errorEnvelope?.error?.details?.openTaskCount,
                errorEnvelope?.error?.details?.paymentMethod,
                errorEnvelope?.error?.details?.requiredAmount,
                errorEnvelope?.error?.details?.availableAmount,
                bufferedResponse.retryAfterMillis
            )
        } catch (exception: ApiException) {
            // A busy or lost interlock invalidates the payment window token, except on the lock
            // endpoint itself.
            if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
            if (isProtected) cancellationBoundary?.rejected(cancellationIdentity, exception)
            throw exception
        } catch (exception: ApiResponseException) {
            // Malformed responses propagate as-is instead of being reported as network failures.
            throw exception
        } catch (exception: IOException) {
            // If the scope was cancelled, this throws the cancellation, so it is not reported as a
            // network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally { ImageTransferProgress.end(progressHandle) }
    }

private fun storeProgressCallback(transport: EggApiTransport) = ApiEnvelopeDecoder(transport, typeOf<StorePaymentConfigurationPayload>())
