/*
 * Sends one employee-state request and turns its outcome into a payload or a typed exception. For
 * protected calls it first records a cancellation identity, requires a stored token and binds the
 * payment window, then adds device context and fixed protocol headers before building the request.
 * Protected calls go through online recovery when it is configured, and all others go straight to
 * the buffered transport with read retry. Error bodies become ApiException, and the finally block
 * always ends any image transfer progress started here.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * Executes the store job employee state request: attaches authorization and
 * protocol headers, runs it directly or through online recovery and maps the
 * response to its payload or to an [ApiException].
 */
internal class StoreJobEmployeeStateRequest(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    @Suppress("CyclomaticComplexMethod")
    suspend fun CoroutineScope.execute(): StoreJobEmployeeStatePayload {
        // Stays null for unprotected calls, and is handed to rejected() if an ApiException ends a
        // protected call.
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            cancellationIdentity = transport.cancellationBoundary
                ?.beforeRequest(builder.build().url.encodedPath)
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
        // Protected writes are refused before sending while offline when recovery is configured,
        // but business reads and paths ending in /resolve still go through.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // Only paths that ImageTransferProgress maps to a stage open a progress token; otherwise
        // the token stays null and end() receives null.
        val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
        val imageTransferToken: String? = imageTransferStage?.let { ImageTransferProgress.begin(it) }
        try {
            val recovery = transport.onlineRecovery
            val response = if (isProtected && recovery != null) {
                recovery.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<StoreJobEmployeeStatePayload>()),
                ) { authorizedRequest ->
                    transport.executeBufferedWithReadRetry(authorizedRequest)
                }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // Parsing failures are swallowed here. For example, an unparsable 503 body yields
                // code HTTP_503, the generic message and the response's own request id.
                val envelope = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                val code = envelope?.error?.code ?: "HTTP_${response.code}"
                val message = envelope?.error?.message ?: "服务器返回异常结果"
                throw ApiException(
                    code,
                    message,
                    response.code,
                    envelope?.requestId ?: response.requestId,
                    envelope?.error?.details?.openTaskCount,
                    envelope?.error?.details?.paymentMethod,
                    envelope?.error?.details?.requiredAmount,
                    envelope?.error?.details?.availableAmount,
                    response.retryAfterMillis,
                )
            }
            // A successful body that does not decode becomes ApiResponseException, which the catch
            // below rethrows unchanged.
            return try {
                transport.json.decodeFromString<ApiEnvelope<StoreJobEmployeeStatePayload>>(response.body).data
            } catch (e: SerializationException) {
                throw ApiResponseException(e)
            }
        } catch (e: ApiException) {
            // A lost or busy payment interlock invalidates the bound payment window,
            // except for the lock request itself.
            if (
                setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(e.code) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            // Only ApiExceptions raised inside the try reach this point, so the earlier
            // UNAUTHORIZED and ONLINE_NETWORK_REQUIRED throws skip both the interlock reset and
            // the cancellation report.
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, e)
            }
            throw e
        } catch (e: ApiResponseException) {
            throw e
        } catch (e: IOException) {
            // Checks cancellation first so that a cancelled coroutine surfaces as cancellation
            // rather than being wrapped as ApiNetworkException.
            coroutineContext.ensureActive()
            throw ApiNetworkException(e)
        } finally {
            ImageTransferProgress.end(imageTransferToken)
        }
    }
}
