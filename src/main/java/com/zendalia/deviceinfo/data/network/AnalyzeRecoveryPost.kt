/*
 * Sends one prepared request and returns the decoded payload or throws a typed API error. When the
 * request is protected, it registers with the cancellation boundary, adds the stored bearer token
 * and binds the payment window token. Device context and common headers are then added for every
 * request. The finished request either goes through online recovery or straight to the buffered
 * read-retry executor. Non-success bodies are mapped into ApiException, and transfer progress is
 * closed on every exit.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * Sends the analyze-recovery POST prepared in [builder] and decodes the
 * [RecoveryAnalysisPayload] from the response envelope.
 *
 * Protected requests carry the stored bearer token, go through the cancellation
 * boundary and, when online recovery is configured, through that recovery path.
 */
class AnalyzeRecoveryPost internal constructor(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun analyze(scope: CoroutineScope): RecoveryAnalysisPayload {
        val rawRequestBuilder = builder

        // Stays null when the request is unprotected or no boundary exists, and is passed as null
        // to rejected in that case.
        var identity: CancellationNetworkIdentity? = null
        if (isProtected) {
            transport.cancellationBoundary?.let {
                // Building here only reads the path. The same builder keeps being changed
                // afterward, so the headers added below still reach the final request.
                identity = it.beforeRequest(rawRequestBuilder.build().url.encodedPath)
            }
        }
        if (isProtected) {
            // A missing token fails before any network call, with code UNAUTHORIZED and status
            // 401.
            val protectedToken = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            rawRequestBuilder.header("Authorization", "Bearer $protectedToken")
            rawRequestBuilder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(rawRequestBuilder)
        }
        attachSupportDeviceContext(
            rawRequestBuilder,
            transport.deviceContextProvider
        )
        val request = rawRequestBuilder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Offline gate, applied only when recovery is configured: protected requests that are not
        // business reads are refused while the network state reports unavailable. Paths ending in
        // "/resolve" are exempt, so a POST to …/resolve still proceeds offline.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val stage = ImageTransferProgress.stage(request.url.encodedPath)
        // For paths with no stage, progressId is null, and end in the finally block receives that
        // null.
        val progressId = if (stage == null) null else ImageTransferProgress.begin(stage)
        return try {
            try {
                // Recovery gets a decoder to check replayed bodies and an executor to use for its
                // own retries.
                val response = if (isProtected && transport.onlineRecovery != null) {
                    transport.onlineRecovery!!.executeHttp(
                        request,
                        // Decodes the envelope of a replayed body; the payload itself is discarded.
                        { body -> transport.json.decodeFromString<ApiEnvelope<RecoveryAnalysisPayload>>(body).data },
                        { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) }
                    )
                } else {
                    transport.executeBufferedWithReadRetry(request)
                }
                if (response.isSuccessful) {
                    // A malformed success body becomes ApiResponseException, which the catch below
                    // rethrows unchanged.
                    try { transport.json.decodeFromString<ApiEnvelope<RecoveryAnalysisPayload>>(response.body).data }
                    catch (error: SerializationException) { throw ApiResponseException(error) }
                } else {
                    // An unparseable error body gives null here, so every field falls back. For
                    // example, a 502 with a non-JSON body yields code "HTTP_502" and the request
                    // id taken from the response.
                    val errorEnvelope = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
                    throw ApiException(
                        code = errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                        message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
                        statusCode = response.code,
                        requestId = errorEnvelope?.requestId ?: response.requestId,
                        openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
                        paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
                        requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
                        availableAmount = errorEnvelope?.error?.details?.availableAmount,
                        retryAfterMillis = response.retryAfterMillis
                    )
                }
            } catch (error: ApiException) {
                // A busy or lost payment interlock invalidates the bound payment window token,
                // except for the lock request itself.
                if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !request.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                // Only ApiException is reported to the boundary, together with the identity
                // captured before the request.
                if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
                throw error
            } catch (error: ApiResponseException) {
                throw error
            } catch (error: IOException) {
                // If the scope was cancelled, this throws CancellationException instead, so an IO
                // failure caused by cancellation is not reported as ApiNetworkException.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(error)
            }
        } finally {
            // Runs on success, on every error and on cancellation.
            ImageTransferProgress.end(progressId)
        }
    }
}
