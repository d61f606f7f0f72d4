/*
 * Sends one customer delivery request and returns the payload decoded from its response envelope,
 * turning every failure into a typed exception. For protected requests it first registers with the
 * cancellation boundary, then adds the bearer token and binds the payment window token. It also
 * refuses submissions that are not reads while offline, when online recovery is configured.
 * Protected requests go through the recovery client, which can retry through buffered execution;
 * other requests execute directly. Image transfer progress begins before the call and always ends
 * in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.postCustomerDeliveryPaymentLedger(
    protectedRequest: Boolean,
    transport: EggApiTransport,
    requestBuilder: Request.Builder,
): CustomerDeliveryWorkItemPayload {
    // The identity is taken before any headers are added, so that rejected() below can report
    // against it. It stays null for unprotected requests or when no boundary exists.
    val cancellationIdentity = if (protectedRequest) {
        transport.cancellationBoundary?.beforeRequest(
            requestBuilder.build().url.encodedPath,
        )
    } else {
        null
    }
    if (protectedRequest) {
        // A missing token fails with 401 before any network call is made.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        requestBuilder.header("Authorization", "Bearer $token")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    requestBuilder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request = requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // This gate applies only to protected requests when recovery is configured. Read requests and
    // paths ending in /resolve still go out while offline.
    if (
        protectedRequest &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null,
        )
    }
    val imageTransferStage = ImageTransferProgress.stage(
        request.url.encodedPath,
    )
    // The id is null when the path has no image stage, and it is passed to end() in either case.
    val imageTransferRequestId = imageTransferStage?.let { stage ->
        ImageTransferProgress.begin(stage)
    }
    try {
        val recoveryClient = transport.onlineRecovery
        return try {
            // The recovery client's handler decodes the body itself. The returned response is
            // still status-checked and decoded again below.
            val response = if (protectedRequest && recoveryClient != null) {
                recoveryClient.executeHttp(
                    request,
                    { responseBody ->
                        transport.json
                            .decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(
                                responseBody,
                            )
                            .data
                    },
                    { retryRequest ->
                        transport.executeBufferedWithReadRetry(retryRequest)
                    },
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // If the error body does not parse, the fallbacks apply: for example, status 503
                // gives the code HTTP_503, and the request id comes from the response.
                val errorEnvelope = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(
                        response.body,
                    )
                }.getOrNull()
                throw ApiException(
                    code = errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                    message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = errorEnvelope?.requestId ?: response.requestId,
                    openTaskCount = errorEnvelope
                        ?.error
                        ?.details
                        ?.openTaskCount,
                    paymentMethod = errorEnvelope
                        ?.error
                        ?.details
                        ?.paymentMethod,
                    requiredAmount = errorEnvelope
                        ?.error
                        ?.details
                        ?.requiredAmount,
                    availableAmount = errorEnvelope
                        ?.error
                        ?.details
                        ?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            // Only a serialization failure becomes ApiResponseException, which the catch below
            // rethrows unchanged.
            try {
                transport.json
                    .decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(
                        response.body,
                    ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // A busy or lost interlock drops the payment window token, except when the failing
            // request is the lock endpoint itself.
            if (
                error.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST",
                ) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            // Only ApiExceptions raised inside this try reach the boundary. The token and offline
            // failures above are thrown before it, so they are never reported.
            if (protectedRequest) {
                transport.cancellationBoundary?.rejected(
                    identity = cancellationIdentity,
                    error = error,
                )
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws the cancellation instead of reporting it
            // as a network failure.
            coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        }
    } finally {
        ImageTransferProgress.end(imageTransferRequestId)
    }
}
