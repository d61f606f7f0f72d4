/*
 * Builds one cancellation-support request, sends it and decodes the enveloped reply into T. For
 * protected calls it first tells the cancellation boundary the path, then adds the stored bearer
 * token and binds the payment window. If no token is stored, the call fails with a 401 before any
 * network I/O. Protected writes are refused while offline unless the path ends in /resolve. Online
 * recovery gets CancellationSupportRetry as its send callback and a saver for refreshed tokens.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonElement
import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import okhttp3.Request

// Sends the cancellation-support POST: adds auth and device headers, runs it through online recovery
// when available and maps failures to ApiException / ApiNetworkException.
internal class CancellationSupportCall(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    @Suppress("LongMethod", "ThrowsCount", "TooGenericExceptionCaught")
    suspend fun <T> invoke(
        serializer: KSerializer<T>,
        scope: CoroutineScope,
    ): T {
        val identity = if (isProtected) {
            // The boundary sees only the encoded path; its returned identity is kept so the catch
            // block can report a rejection for this same request.
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (isProtected) {
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
        // For example, a protected POST sent offline with recovery configured fails with 409,
        // while a business read or a path ending in /resolve still goes out.
        if (isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // progressId stays null when the path has no transfer stage; the finally block passes it
        // to end whether or not the call fails.
        val progressId = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        return try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<JsonElement>()),
                    CancellationSupportRetry(transport)::invoke,
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                try {
                    // Only the envelope's data field is returned; a malformed success body is
                    // wrapped as ApiResponseException, which the later catch rethrows unchanged.
                    transport.json.decodeFromString(ApiEnvelope.serializer(serializer), response.body).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            } else {
                // The error body may not parse; then the code falls back to HTTP_<status>, for
                // example HTTP_503, and the request id comes from the response itself.
                val envelope = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
        } catch (error: ApiException) {
            // Either interlock code drops the payment window token, except on the lock endpoint
            // itself, whose own failure is reported through the rethrow.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
            throw error
        } catch (error: ApiResponseException) {
            // This skips the payment-window check and the boundary report, so only ApiException
            // failures reach the boundary.
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws CancellationException instead, so a
            // cancelled call is not reported as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progressId)
        }
    }
}
