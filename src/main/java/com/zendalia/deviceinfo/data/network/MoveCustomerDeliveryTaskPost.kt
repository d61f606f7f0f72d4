package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * Sends the move-customer-delivery-task request and decodes the task payload from the response envelope.
 */
internal class MoveCustomerDeliveryTaskPost(
    private val protected: Boolean,
    private val eggApiTransport: EggApiTransport,
    private val request: Request.Builder,
) {
    /**
     * Builds the request from the shared builder, sends it and returns the decoded payload;
     * failures surface as ApiException, ApiResponseException or ApiNetworkException.
     */
    suspend operator fun invoke(scope: CoroutineScope): CustomerDeliveryTaskPayload {
        val identity = if (protected) {
            // The identity is taken before headers are added so it can be handed back to the
            // cancellation boundary on rejection; unprotected calls keep it null.
            eggApiTransport.cancellationBoundary?.beforeRequest(request.build().url.encodedPath)
        } else {
            null
        }
        if (protected) {
            // With no stored token a protected call fails with a 401 ApiException before anything
            // is sent.
            val token = eggApiTransport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
            request.header("Authorization", "Bearer $token")
            request.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(request)
        }
        attachSupportDeviceContext(request, eggApiTransport.deviceContextProvider)
        val httpRequest = request
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Writes are refused up front only when online recovery exists and the network flag is
        // explicitly false; a null flag, business reads and paths ending in /resolve still go
        // through.
        if (protected && eggApiTransport.onlineRecovery != null &&
            !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath) &&
            OnlineNetworkState.available.value == false &&
            !httpRequest.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
        }
        val stage = ImageTransferProgress.stage(httpRequest.url.encodedPath)
        // A path with a transfer stage opens a progress token, which the finally block always
        // closes, even on failure.
        val token = stage?.let { ImageTransferProgress.begin(it) }
        try {
            val response = if (protected && eggApiTransport.onlineRecovery != null) {
                // Online recovery may substitute a LAN request, which goes to the same buffered
                // retrying executor.
                eggApiTransport.onlineRecovery!!.executeHttp(httpRequest, ApiEnvelopeDecoder(eggApiTransport, typeOf<CustomerDeliveryTaskPayload>())) { lanRequest ->
                    eggApiTransport.executeBufferedWithReadRetry(lanRequest)
                }
            } else {
                eggApiTransport.executeBufferedWithReadRetry(httpRequest)
            }
            if (!response.isSuccessful) {
                // Error decoding is best-effort: an unparsable body falls back to HTTP_<status> as
                // the code, for example HTTP_503, and to the response's own request id.
                val error = runCatching {
                    eggApiTransport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                throw ApiException(
                    code = error?.error?.code ?: "HTTP_${response.code}",
                    message = error?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = error?.requestId ?: response.requestId,
                    openTaskCount = error?.error?.details?.openTaskCount,
                    paymentMethod = error?.error?.details?.paymentMethod,
                    requiredAmount = error?.error?.details?.requiredAmount,
                    availableAmount = error?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            return try {
                // Only the envelope's data field is returned; a malformed body becomes
                // ApiResponseException, which the next catch rethrows unchanged.
                eggApiTransport.json.decodeFromString<ApiEnvelope<CustomerDeliveryTaskPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // Interlock busy or lost rejects the payment window token, except on the lock endpoint
            // itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protected) {
                eggApiTransport.cancellationBoundary?.rejected(identity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this rethrows the cancellation instead of reporting
            // a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(token)
        }
    }
}
