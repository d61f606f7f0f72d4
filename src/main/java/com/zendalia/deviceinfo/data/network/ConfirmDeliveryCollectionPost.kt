/*
 * Sends one delivery-collection POST and returns its decoded payload, or throws. Protected calls
 * register an attempt with the cancellation boundary, add bearer and payment-interlock headers,
 * and refuse non-read requests while offline. The request goes through online recovery when it is
 * configured, otherwise through buffered execution with read retry. Image-transfer progress
 * brackets the exchange, and errors are held back so that cleanup runs before the rethrow.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.confirmDeliveryCollectionPost(
    protected: Boolean,
    transport: EggApiTransport,
    requestBuilder: Request.Builder
): DeliveryCollectionPayload {
    // Stays null for unprotected calls or when there is no boundary; it is handed back to the
    // boundary only on rejection.
    var postAttempt: CancellationNetworkIdentity? = null
    if (protected) {
        val boundary = transport.cancellationBoundary
        if (boundary != null) {
            // This build only reads the path; headers added later still reach the final request.
            val builtRequest = requestBuilder.build()
            val endpoint = builtRequest.url.encodedPath
            postAttempt = boundary.beforeRequest(endpoint)
        }
    }
    if (protected) {
        // A protected call with no stored token fails with a 401 ApiException before any network
        // traffic.
        val token = transport.tokenStore.load() ?: throw ApiException(
            "UNAUTHORIZED",
            "请先登录",
            401,
            null
        )
        requestBuilder.header("Authorization", "Bearer " + token)
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    attachSupportDeviceContext(requestBuilder, transport.deviceContextProvider)
    val request = requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    if (protected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath)
    ) {
        val available = OnlineNetworkState.available.value
        // A path ending in /resolve may still be sent when available is false.
        val resolveDiagnostic = request.url.encodedPath.endsWith("/resolve")
        if (!available && !resolveDiagnostic) {
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                409,
                null
            )
        }
    }
    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    // transferId is null when the path has no image stage, and end still receives it in finally.
    val transferId = if (stage != null) ImageTransferProgress.begin(stage) else null
    var stagedError: ApiException? = null
    var failure: Throwable? = null
    try {
        try {
            val response = if (protected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<DeliveryCollectionPayload>()),
                    ReadRetryExecutor(transport)
                )
            } else transport.executeBufferedWithReadRetry(request)
            if (!response.isSuccessful) {
                // If the error body does not parse, the values fall back, for example the code
                // becomes HTTP_502 for a 502.
                val parsed = runCatching {
                    transport.json.decodeFromString(
                        ApiErrorEnvelope.serializer(),
                        response.body
                    )
                }.getOrNull()
                throw ApiException(
                    parsed?.error?.code ?: "HTTP_${response.code}",
                    parsed?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    parsed?.requestId ?: response.requestId,
                    parsed?.error?.details?.openTaskCount,
                    parsed?.error?.details?.paymentMethod,
                    parsed?.error?.details?.requiredAmount,
                    parsed?.error?.details?.availableAmount,
                    response.retryAfterMillis
                )
            }
            val result = try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(DeliveryCollectionPayload.serializer()),
                    response.body
                ).data
            } catch (error: SerializationException) {
                // A malformed success body becomes ApiResponseException, which the catch below
                // records as the failure.
                throw ApiResponseException(error)
            }
            return result
        } catch (error: ApiException) {
            // The ApiException is held so that the cleanup below can act on its code before
            // rethrowing.
            stagedError = error
        } catch (error: ApiResponseException) {
            failure = error
        } catch (error: IOException) {
            // Rethrows if the coroutine was cancelled, rather than reporting the IOException as a
            // network error.
            coroutineContext.ensureActive()
            failure = ApiNetworkException(error)
        } catch (error: Throwable) {
            failure = error
        }
        stagedError?.let { rejected ->
            runCatching {
                // Interlock busy or lost codes reject the payment window token, except on the lock
                // endpoint itself.
                if (rejected.code in setOf(
                        "PAYMENT_INTERLOCK_BUSY",
                        "PAYMENT_INTERLOCK_LOST"
                    ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                if (protected) {
                    transport.cancellationBoundary?.rejected(postAttempt, rejected)
                }
            }.onFailure { failure = it }
        }
    } finally {
        ImageTransferProgress.end(transferId)
    }
    // failure takes priority over stagedError, and one of them is always set because success
    // returns early.
    throw failure ?: stagedError!!
}
