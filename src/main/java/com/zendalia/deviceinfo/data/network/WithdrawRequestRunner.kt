/*
 * Builds, sends and decodes one staff withdrawal request, returning the payload or throwing a
 * typed exception. For protected calls it first consults the cancellation boundary, then adds the
 * bearer token, the interlock header and the payment window token, and refuses to send writes
 * while offline. The request goes through online recovery when that is configured, and otherwise
 * straight to the transport. Failures are mapped to ApiException, ApiResponseException or
 * ApiNetworkException, and any image progress stage begun beforehand is ended in every case.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class WithdrawRequestRunner(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun run(scope: CoroutineScope): StaffWithdrawalPayload {
        var identity: CancellationNetworkIdentity? = null
        if (isProtected) {
            // Captured before the headers are added; if the request later fails with an
            // ApiException, this same identity is passed back to the boundary.
            identity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        }
        if (isProtected) {
            // Raised before the try block, so a missing token skips the interlock and boundary
            // handling below.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header(
                "X-Payment-Interlock-Protocol",
                "1",
            )
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Offline gate: when recovery exists and the network is unavailable, a protected request
        // that is not a business read fails fast with 409 before anything is sent; paths ending in
        // /resolve are exempt.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // Null when the path has no transfer stage; the finally block passes that same value to
        // end.
        val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
            ?.let(ImageTransferProgress::begin)
        try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    WithdrawResponseDecoder(transport),
                    WithdrawBufferedExecutor(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            // A malformed success body becomes an ApiResponseException instead of escaping as a
            // SerializationException.
            if (response.isSuccessful) return try {
                transport.json.decodeFromString(ApiEnvelope.serializer(StaffWithdrawalPayload.serializer()), response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
            // An unparseable error body gives null, so every field falls back: a 503 with no
            // envelope yields code HTTP_503 and the response's own request id.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                code = envelope?.error?.code ?: "HTTP_${response.code}",
                message = envelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = envelope?.requestId ?: response.requestId,
                openTaskCount = envelope?.error?.details?.openTaskCount,
                paymentMethod = envelope?.error?.details?.paymentMethod,
                requiredAmount = envelope?.error?.details?.requiredAmount,
                availableAmount = envelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        } catch (error: ApiException) {
            // A busy or lost interlock invalidates the bound payment window token, except on the
            // lock endpoint itself.
            if (
                error.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST",
                ) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws its cancellation instead, so a cancellation
            // is not reported as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progressStage)
        }
    }
}
