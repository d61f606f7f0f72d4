/*
 * Sends one prebuilt request and decodes a StoreJobEmployeeStatePayload from its JSON envelope.
 * For protected requests it first registers with the cancellation boundary, adds the bearer token
 * and payment-interlock headers, and may refuse the call while offline. Device context and fixed
 * headers are then added. Execution goes through online recovery when it is present and the
 * request is protected, and otherwise straight to the buffered read retry. Failures surface as
 * ApiException, ApiResponseException or ApiNetworkException, and any image-transfer stage that was
 * begun is ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class SetStoreEmployeeAttendanceRemarkCall(
    private val protectedRequest: Boolean,
    private val transport: EggApiTransport,
    private val requestBuilder: Request.Builder,
) : suspend (
    CoroutineScope,
) -> StoreJobEmployeeStatePayload {
    @Suppress("LongMethod")
    override suspend fun invoke(
        scope: CoroutineScope,
    ): StoreJobEmployeeStatePayload {
        // The boundary sees the encoded path before any headers are added. The identity it returns
        // is kept so that a later rejection is reported against this same request.
        val cancellationIdentity = if (protectedRequest) {
            transport.cancellationBoundary
                ?.beforeRequest(
                    requestBuilder
                        .build()
                        .url
                        .encodedPath,
                )
        } else {
            null
        }
        if (protectedRequest) {
            // A missing token aborts before anything is sent. This throw sits outside the try
            // below, so it skips the rejection handling there.
            val token =
                transport.tokenStore.load() ?: throw ApiException(
                    code = "UNAUTHORIZED",
                    message = "请先登录",
                    statusCode = 401,
                    requestId = null,
                )
            // Request.Builder.header replaces any existing value, so the headers do not stack if
            // the builder is reused.
            requestBuilder.header("Authorization", "Bearer $token")
            requestBuilder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(requestBuilder)
        }
        attachSupportDeviceContext(
            requestBuilder,
            transport.deviceContextProvider,
        )
        val request =
            requestBuilder
                .header("Accept", "application/json")
                .header("X-Employee-Access-Protocol", "1")
                .header("Cache-Control", "no-store")
                .build()
        // The call is refused only when all of these hold: the request is protected, recovery is
        // configured, isBusinessReadRequest is false, the network is offline, and the path does
        // not end in "/resolve". For example, a protected offline POST that meets these conditions
        // throws ONLINE_NETWORK_REQUIRED with status 409.
        if (
            protectedRequest &&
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
        // The token is null when the path has no image stage. That null is still passed to end()
        // in the finally block.
        val imageStageToken =
            ImageTransferProgress.stage(request.url.encodedPath)
                ?.let(ImageTransferProgress::begin)
        try {
            // The value is null when recovery is absent or the request is unprotected, which makes
            // the call fall back to the direct transport below.
            val completion =
                transport.onlineRecovery?.let { onlineRecovery ->
                    if (!protectedRequest) {
                        null
                    } else {
                        onlineRecovery.executeHttp(
                            request,
                            ApiEnvelopeDecoder(transport, typeOf<StoreJobEmployeeStatePayload>()),
                            ReadRetryExecutor(transport),
                        )
                    }
                }
            val response =
                completion ?: transport.executeBufferedWithReadRetry(request)
            val body = response.body
            // The error body is decoded best effort. For example, a 503 with a non-JSON body
            // yields code "HTTP_503", the generic message and the response's own request id.
            if (!response.isSuccessful) {
                val error =
                    runCatching {
                        transport.json.decodeFromString(
                            ApiErrorEnvelope.serializer(),
                            body,
                        )
                    }.getOrNull()
                throw ApiException(
                    code = error?.error?.code ?: "HTTP_${response.code}",
                    message = error?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = error?.requestId ?: response.requestId,
                    openTaskCount = error?.error?.details?.openTaskCount,
                    paymentMethod = error?.error?.details?.paymentMethod,
                    requiredAmount = error?.error?.details?.requiredAmount,
                    availableAmount = error?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            return try {
                transport.json
                    .decodeFromString(
                        ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
                        body,
                    ).data
            } catch (error: SerializationException) {
                // A malformed success body is kept apart from network failures.
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // Busy or lost interlock errors discard the payment window token, except on the lock
            // endpoint itself.
            if (
                error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protectedRequest) {
                transport.cancellationBoundary
                    ?.rejected(cancellationIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            // Rethrown as is, not reported as a network failure
            throw error
        } catch (error: IOException) {
            // After cancellation, ensureActive throws CancellationException instead, so
            // cancellation never becomes an ApiNetworkException.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(imageStageToken)
        }
    }
}
