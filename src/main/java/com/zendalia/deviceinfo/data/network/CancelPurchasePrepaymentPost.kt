/*
 * Sends one request and decodes a successful body into a PurchaseEmptyBoxReleaseResultPayload
 * envelope. Protected requests first pass the transport's cancellation boundary, then get the
 * stored bearer token and a payment window binding, and go through online recovery when it is
 * configured. Other requests use the buffered read-retry path. Failed responses become an
 * ApiException built from the error envelope, which is reported to the boundary before it is
 * rethrown.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal class CancelPurchasePrepaymentPost(private val protectedRequest: Boolean, private val transport: EggApiTransport, private val builder: Request.Builder) {
    suspend fun invoke(scope: CoroutineScope): PurchaseEmptyBoxReleaseResultPayload {
        // The identity comes from the path before any headers are added. It is null for
        // unprotected requests or when no boundary exists, and is handed back only on rejection.
        val identity = if (protectedRequest) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        if (protectedRequest) {
            // This throw happens before the try, so the boundary is never told about a missing
            // token.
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
        // While offline with recovery configured, writes are refused before sending. Business
        // reads and paths ending in /resolve may still go out.
        if (protectedRequest && transport.onlineRecovery != null &&
                !isBusinessReadRequest(request.method, request.url.encodedPath) &&
                !OnlineNetworkState.available.value &&
                !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val captureStage = ImageTransferProgress.stage(request.url.encodedPath)
        // captureToken is null when the path has no transfer stage, and finally passes it to end
        // either way.
        val captureToken = captureStage?.let(ImageTransferProgress::begin)
        try {
            val response = if (protectedRequest && transport.onlineRecovery != null) transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<PurchaseEmptyBoxReleaseResultPayload>()), ReadRetryExecutor(transport)) else transport.executeBufferedWithReadRetry(request)
            if (response.isSuccessful) {
                return try {
                    // A malformed success body becomes an ApiResponseException, which the later
                    // catch rethrows without notifying the boundary.
                    transport.json.decodeFromString<ApiEnvelope<PurchaseEmptyBoxReleaseResultPayload>>(response.body).data
                } catch (exception: SerializationException) {
                    throw ApiResponseException(exception)
                }
            }
            // An unreadable error body yields null, so the code falls back to "HTTP_" plus the
            // status, for example HTTP_503 for a 503.
            val apiError = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
            throw ApiException(
                    code = apiError?.error?.code ?: "HTTP_${response.code}",
                    message = apiError?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = apiError?.requestId ?: response.requestId,
                    openTaskCount = apiError?.error?.details?.openTaskCount,
                    paymentMethod = apiError?.error?.details?.paymentMethod,
                    requiredAmount = apiError?.error?.details?.requiredAmount,
                    availableAmount = apiError?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis
            )
        } catch (exception: ApiException) {
            // A busy or lost payment interlock invalidates the bound payment window, except on the lock endpoint itself.
            if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (protectedRequest) transport.cancellationBoundary?.rejected(identity, exception)
            throw exception
        } catch (exception: ApiResponseException) {
            throw exception
        } catch (exception: IOException) {
            // If the coroutine was cancelled, this surfaces as cancellation rather than as an
            // ApiNetworkException.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            ImageTransferProgress.end(captureToken)
        }
    }

}
