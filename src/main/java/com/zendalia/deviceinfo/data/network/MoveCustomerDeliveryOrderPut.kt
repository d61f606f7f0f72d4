/*
 * Sends one customer delivery-order PUT and returns the order decoded from the response envelope.
 * When guarded, it registers with the cancellation boundary, requires a stored token and adds auth
 * and payment-window headers before the shared device and cache headers. The request then goes
 * through online recovery if that exists. Error bodies become ApiException, IOException becomes
 * ApiNetworkException, and image-transfer progress is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.moveCustomerDeliveryOrderPut(
    guarded: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): CustomerDeliveryOrderInfo {
    // identity stays null when unguarded or when there is no boundary, and it is handed back to
    // rejected on an ApiException.
    val identity = if (guarded) {
        transport.cancellationBoundary?.beforeRequest(
            path = builder.build().url.encodedPath,
        )
    } else {
        null
    }
    if (guarded) {
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Writes are blocked offline only when online recovery exists; read requests and paths ending
    // in "/resolve" still go through.
    if (guarded &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val pathForStage = request.url.encodedPath
    val transferStage = ImageTransferProgress.stage(pathForStage)
    val progressId = transferStage?.let(ImageTransferProgress::begin)
    try {
        val response = when {
            // Recovery receives both the decoder and the buffered executor, so it can replay and
            // decode the request itself.
            guarded && transport.onlineRecovery != null -> transport.onlineRecovery!!.executeHttp(
                request,
                { body ->
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(CustomerDeliveryOrderInfo.serializer()),
                        body,
                    ).data
                },
                { retried -> transport.executeBufferedWithReadRetry(retried) },
            )
            else -> transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(CustomerDeliveryOrderInfo.serializer()),
                    response.body,
                ).data
            } catch (e: SerializationException) {
                // Wrapping the error keeps decode failures out of the ApiException catch, so the
                // cancellation boundary is not told about them.
                throw ApiResponseException(e)
            }
        }
        // If the error body does not parse, error is null and the code falls back to the status,
        // for example "HTTP_502", and to the response's own requestId.
        val error = runCatching {
            transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
        }.getOrNull()
        val apiError = error?.error
        val details = apiError?.details
        throw ApiException(
            code = apiError?.code ?: "HTTP_${response.code}",
            message = apiError?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = error?.requestId ?: response.requestId,
            openTaskCount = details?.openTaskCount,
            paymentMethod = details?.paymentMethod,
            requiredAmount = details?.requiredAmount,
            availableAmount = details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (failure: ApiException) {
        if (failure.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (guarded) transport.cancellationBoundary?.rejected(identity, failure)
        throw failure
    } catch (failure: ApiResponseException) {
        throw failure
    } catch (failure: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of reporting a network
        // failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(failure)
    } finally {
        // progressId is null when the path has no transfer stage.
        ImageTransferProgress.end(progressId)
    }
}
