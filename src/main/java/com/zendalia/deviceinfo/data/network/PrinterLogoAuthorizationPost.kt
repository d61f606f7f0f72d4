/*
 * Requests an upload authorization payload and returns the payload's data. For protected calls it
 * takes a cancellation identity, adds a bearer token and a payment-window binding, and blocks
 * submissions while offline. It then adds device context and fixed headers before sending.
 * Protected calls go through online recovery with the status and retry helpers; other calls use
 * the buffered read-retry path. Failures clear shared payment and cancellation state, and transfer
 * progress is always closed.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class PrinterLogoAuthorizationPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend operator fun invoke(scope: CoroutineScope): FileUploadAuthorizationPayload {
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            // The identity comes from the path alone, before any headers are added, and reaches
            // rejected() only if the call ends in ApiException.
            cancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        }
        if (isProtected) {
            // A missing token fails at once with a 401-coded ApiException, so nothing is sent.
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
        // Reads accepted by isBusinessReadRequest and paths ending in /resolve may still run
        // offline; other protected calls stop here with 409.
        if (isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // transferId stays null when the path has no transfer stage, and end(transferId) in
        // finally runs either way.
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        val transferId = transferStage?.let { ImageTransferProgress.begin(it) }
        try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<FileUploadAuthorizationPayload>()),
                    ReadRetryExecutor(transport)
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            // Envelope values win where present. For example, an unparseable 503 body gives code
            // "HTTP_503" and the response's own requestId.
            if (!response.isSuccessful) {
                // The error body is optional; fall back to the HTTP status when it cannot be parsed.
                val envelope = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                throw ApiException(
                    envelope?.error?.code ?: "HTTP_${response.code}",
                    envelope?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    envelope?.requestId ?: response.requestId,
                    envelope?.error?.details?.openTaskCount,
                    envelope?.error?.details?.paymentMethod,
                    envelope?.error?.details?.requiredAmount,
                    envelope?.error?.details?.availableAmount,
                    response.retryAfterMillis
                )
            }
            // Only SerializationException is wrapped, and the catch below rethrows
            // ApiResponseException unchanged.
            return try {
                val envelope = transport.json.decodeFromString<ApiEnvelope<FileUploadAuthorizationPayload>>(response.body)
                envelope.data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // Interlock busy or lost errors reject the payment window token, except on the lock
            // endpoint itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, ensureActive throws cancellation instead, so the failure
            // is not reported as ApiNetworkException.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(transferId)
        }
    }
}
