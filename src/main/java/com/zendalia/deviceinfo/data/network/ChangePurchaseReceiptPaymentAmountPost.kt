/*
 * Sends one HTTP request that changes a purchase receipt's payment amount and returns the payload
 * unwrapped from the JSON envelope. Protected calls register with the transport's cancellation
 * boundary, attach bearer and payment-interlock headers, and refuse writes while offline when
 * online recovery is configured. The request then runs through online recovery or straight through
 * buffered read-retry execution, with image transfer progress opened and closed around it.
 * Failures surface as ApiException, ApiResponseException or ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal class ChangePurchaseReceiptPaymentAmountPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun execute(
        scope: CoroutineScope,
    ): PurchaseReceiptPaymentAmountChangePayload {
        // The attempt is taken from the builder's path before any headers are added. It is kept so
        // that the same attempt can be passed to rejected if the call fails.
        val cancellationAttempt = if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (isProtected) {
            // With no stored token the call fails with UNAUTHORIZED and code 401 before anything
            // is sent.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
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
        // The offline guard applies only to protected, non-read requests whose path does not end
        // in /resolve. It throws code 409 without sending.
        if (
            isProtected &&
                transport.onlineRecovery != null &&
                !isBusinessReadRequest(request.method, request.url.encodedPath) &&
                !OnlineNetworkState.available.value &&
                !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
        }
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        val transferToken = transferStage?.let(ImageTransferProgress::begin)
        // A successful response returns from inside this try. A non-success falls through to the
        // error envelope below.
        return try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<PurchaseReceiptPaymentAmountChangePayload>()),
                ) { recoveryRequest ->
                    transport.executeBufferedWithReadRetry(recoveryRequest)
                }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                return try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(PurchaseReceiptPaymentAmountChangePayload.serializer()),
                        response.body,
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            }
            // An error body that cannot be decoded is ignored. The exception then uses fallbacks:
            // for a 500 the code becomes HTTP_500, and the request id comes from the response.
            val errorEnvelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                errorEnvelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                errorEnvelope?.requestId ?: response.requestId,
                errorEnvelope?.error?.details?.openTaskCount,
                errorEnvelope?.error?.details?.paymentMethod,
                errorEnvelope?.error?.details?.requiredAmount,
                errorEnvelope?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        } catch (error: ApiException) {
            // BUSY or LOST rejects the payment window token, except when the call is to the lock
            // endpoint itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationAttempt, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            // Passed through unchanged instead of being wrapped as a network error.
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws cancellation instead of reporting a network
            // error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // Runs on every exit path. The token is null when the path has no transfer stage.
            ImageTransferProgress.end(transferToken)
        }
    }
}
