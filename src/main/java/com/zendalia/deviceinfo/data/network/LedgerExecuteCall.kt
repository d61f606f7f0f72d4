/*
 * Runs one ledger HTTP call and decodes its body as a page of service point entries. Protected
 * calls register with the cancellation boundary, then get a bearer token and payment interlock
 * headers. Every call also gets device context and fixed headers. The request goes through either
 * the transport's buffered retry path or the online recovery helper. Image transfer progress is
 * begun before the call and always ended afterwards.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class LedgerExecuteCall(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend operator fun invoke(scope: CoroutineScope): ServicePointPage<ServicePointEntry> {
        // The identity comes from the URL path before any headers are added. It stays null for
        // unprotected calls and is handed back to the boundary only when the call fails with
        // ApiException.
        val recoveryIdentity = if (!isProtected) null else (transport.cancellationBoundary)
            ?.beforeRequest(builder.build().url.encodedPath)
        if (isProtected) {
            // A missing token fails before any network work, with code UNAUTHORIZED and status
            // 401.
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
        // Only protected, non-read requests are refused here, and only when online recovery is set
        // and the network is down. Paths ending in /resolve are exempt from this check.
        if (isProtected && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
        val imageTransferOperationId = imageTransferStage?.let(ImageTransferProgress::begin)
        return try {
            // Unprotected calls, or any call when no online recovery is set, skip recovery and use
            // the plain buffered read with retry.
            val response = if (!isProtected || transport.onlineRecovery == null) {
                transport.executeBufferedWithReadRetry(request)
            } else {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<ServicePointPage<ServicePointEntry>>()),
                    ReadRetryExecutor(transport),
                )
            }
            val json = transport.json
            if (!response.isSuccessful) {
                // If the error body is not a valid envelope, the code and request id fall back to
                // the response itself; a bare 503 gives code HTTP_503.
                val envelope = runCatching {
                    json.decodeFromString<ApiErrorEnvelope>(response.body)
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
            // A body that parses but does not fit the envelope shape is wrapped in
            // ApiResponseException, so the IOException handler below never treats it as a network
            // error.
            try {
                json.decodeFromString<ApiEnvelope<ServicePointPage<ServicePointEntry>>>(response.body)
                    .data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } catch (exception: ApiException) {
            // This also catches the ApiException thrown above for non-success responses. An
            // interlock busy or lost error calls PaymentWindowToken.reject, except on the lock
            // endpoint itself.
            if (exception.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST"
                ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) (transport.cancellationBoundary)?.rejected(
                recoveryIdentity,
                exception
            )
            throw exception
        } catch (exception: ApiResponseException) {
            // Malformed responses are passed on as they are, not wrapped as network errors.
            throw exception
        } catch (exception: IOException) {
            // If the coroutine was cancelled, this throws cancellation instead of reporting a
            // network error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            // Runs on every exit path; the operation id is null when the path has no image
            // transfer stage.
            ImageTransferProgress.end(imageTransferOperationId)
        }
    }
}
