/*
 * Sends one save-daily-price request and returns its decoded DailyPricePayload. For protected
 * calls it first claims an identity from the cancellation boundary, then adds the bearer token and
 * payment-window headers, and refuses non-read requests while offline. The request goes either
 * through the online-recovery wrapper or straight to the buffered transport with read retry.
 * Failed responses become ApiException built from the error envelope. On failure it may release
 * the payment window and reports the rejection to the cancellation boundary.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

class EggApiCoreClientSaveDailyPricePost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(): DailyPricePayload {
        // The boundary sees only the encoded path, before any auth header is added. The identity
        // it returns is handed back to rejected() if an ApiException occurs. It is null when the
        // call is unprotected or no boundary is configured.
        val claimedCancellationIdentity: CancellationNetworkIdentity? =
            if (isProtected) {
                transport.cancellationBoundary?.beforeRequest(
                    builder.build().url.encodedPath,
                )
            } else {
                null
            }
        if (isProtected) {
            // A missing token throws a 401 UNAUTHORIZED before the try block, so progress tracking
            // never starts and rejected() is not called.
            val token = transport.tokenStore.load()
                ?: throw ApiException(
                    code = "UNAUTHORIZED",
                    message = "请先登录",
                    statusCode = 401,
                    requestId = null,
                )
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
        // Only protected, non-read requests with online recovery configured are gated, and paths
        // ending in /resolve are exempt. For example, a write sent while OnlineNetworkState is
        // unavailable fails with 409 before sending.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                code = "ONLINE_NETWORK_REQUIRED",
                message = "网络不可用，暂时不能提交业务",
                statusCode = 409,
                requestId = null,
            )
        }
        // progressId is null for paths with no image stage. The finally block passes it to end()
        // on every exit from the try.
        val progressId = ImageTransferProgress.stage(request.url.encodedPath)
            ?.let(ImageTransferProgress::begin)
        try {
            val onlineRecovery = transport.onlineRecovery
            // With recovery, executeHttp calls the lambda with the request it supplies and uses
            // SaveDailyPriceRetryCallback for online retries.
            val response = if (isProtected && onlineRecovery != null) {
                onlineRecovery.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<DailyPricePayload>()),
                ) { recoveryRequest ->
                    transport.executeBufferedWithReadRetry(recoveryRequest)
                }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }

            if (!response.isSuccessful) {
                // An unreadable error body falls back to code "HTTP_" plus the status, such as
                // HTTP_500, with a generic message and the response's requestId.
                val envelope = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                val error = envelope?.error
                throw ApiException(
                    code = error?.code ?: "HTTP_${response.code}",
                    message = error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = envelope?.requestId ?: response.requestId,
                    openTaskCount = error?.details?.openTaskCount,
                    paymentMethod = error?.details?.paymentMethod,
                    requiredAmount = error?.details?.requiredAmount,
                    availableAmount = error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            // A malformed success body is wrapped as ApiResponseException. The catch below
            // rethrows it unchanged, skipping the interlock and boundary handling.
            return try {
                transport.json.decodeFromString<ApiEnvelope<DailyPricePayload>>(response.body).data
            } catch (cause: SerializationException) {
                throw ApiResponseException(cause)
            }
        } catch (error: ApiException) {
            // Busy or lost interlock errors drop the payment window token, except when the failing
            // call is the purchase-payment-lock endpoint itself.
            if (
                error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(claimedCancellationIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (cause: IOException) {
            // If the coroutine was cancelled, this throws cancellation instead of reporting a
            // network failure. Otherwise the IOException becomes ApiNetworkException.
            coroutineContext.ensureActive()
            throw ApiNetworkException(cause)
        } finally {
            ImageTransferProgress.end(progressId)
        }
    }
}
