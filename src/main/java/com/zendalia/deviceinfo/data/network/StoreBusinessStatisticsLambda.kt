/*
 * Runs one store business statistics API call as a suspending function value. It first adds
 * authorization, interlock and device headers to the shared request builder. Protected business
 * writes are refused while offline when online recovery is configured. Otherwise the request goes
 * through the recovery path or a buffered read-retry, and the enveloped payload is decoded.
 * Failures surface as ApiException, ApiResponseException or ApiNetworkException, and protected
 * failures are also reported to the cancellation boundary.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal class StoreBusinessStatisticsLambda(
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
    private val protectedAuthorization: Boolean,
) : suspend (CoroutineScope) -> BusinessStatisticsPayload {
    override suspend operator fun invoke(scope: CoroutineScope): BusinessStatisticsPayload {
        // Only protected calls consult the cancellation boundary, so for others the attempt stays
        // null.
        val cancellationBoundary =
            if (protectedAuthorization) transport.cancellationBoundary else null
        // The attempt is registered by path before any headers are added, and the same handle is
        // passed back if the call is rejected.
        val attempt = cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        if (protectedAuthorization) {
            // A missing token fails with a 401 before anything is sent.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        // The builder is mutated in place, so every header set here stays on it after the call.
        val encodedRequest = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // 网络不可用时拒绝提交业务写请求（/resolve 除外）
        if (
            protectedAuthorization &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(encodedRequest.method, encodedRequest.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !encodedRequest.url.encodedPath.endsWith("/resolve")
        ) {
            // Reads and paths ending in /resolve still pass while offline, and writes fail with
            // 409 before any network attempt.
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // A stage begins only for paths that ImageTransferProgress maps to one, and the finally
        // block always ends it.
        val imageTransferStage =
            ImageTransferProgress.stage(encodedRequest.url.encodedPath)?.let(ImageTransferProgress::begin)
        return try {
            val recovery = transport.onlineRecovery
            val response = if (protectedAuthorization && recovery != null) {
                // Recovery gets a decoder to check bodies and a retry executor that reuses the
                // plain buffered path.
                recovery.executeHttp(
                    encodedRequest,
                    { body ->
                        transport.json.decodeFromString(
                            ApiEnvelope.serializer(BusinessStatisticsPayload.serializer()),
                            body,
                        ).data
                    },
                    { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) },
                )
            } else {
                transport.executeBufferedWithReadRetry(encodedRequest)
            }
            if (!response.isSuccessful) {
                // Error parsing is best effort. A 503 with an HTML body gives null here and
                // becomes code HTTP_503 with the generic message.
                val error = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                throw ApiException(
                    error?.error?.code ?: "HTTP_${response.code}",
                    error?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    error?.requestId ?: response.requestId,
                    error?.error?.details?.openTaskCount,
                    error?.error?.details?.paymentMethod,
                    error?.error?.details?.requiredAmount,
                    error?.error?.details?.availableAmount,
                    response.retryAfterMillis,
                )
            }
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(BusinessStatisticsPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                // Decoding failures on a successful response are kept apart from network errors.
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // A busy or lost interlock drops the payment window token, except on the lock endpoint
            // itself.
            if (
                error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !encodedRequest.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protectedAuthorization) {
                transport.cancellationBoundary?.rejected(attempt, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws cancellation instead of reporting a network
            // failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(imageTransferStage)
        }
    }
}
