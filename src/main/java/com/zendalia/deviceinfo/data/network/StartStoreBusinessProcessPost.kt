/*
 * Sends one employee-API request and returns the StoreBusinessProcessPayload decoded from the
 * ApiEnvelope of a successful reply. Protected calls first register the path with the cancellation
 * boundary, add the bearer token and payment-window headers, and block non-read business writes
 * while offline. With online recovery they go through executeHttp with this operation's callback
 * and recovery objects; all other calls use the buffered read-retry path. Failures leave as
 * ApiException, ApiResponseException or ApiNetworkException, and the image-transfer token is ended
 * on every path.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

suspend fun CoroutineScope.startStoreBusinessProcessPost(
    protected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreBusinessProcessPayload {
    // offlineIdentity comes from the path before any headers are added, and is handed back to
    // rejected when the call fails with ApiException.
    val offlineIdentity = if (protected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protected) {
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Reads and unprotected calls skip this gate: with no network, a protected POST ending in
    // /resolve still reaches the server, while any other write fails with 409.
    if (protected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath)) {
        if (!OnlineNetworkState.available.value) {
            if (request.url.encodedPath.endsWith("/resolve")) {
                // 放过 resolve 请求到服务器
            } else {
                throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
            }
        }
    }
    // Paths with no image stage leave transferToken null, so the finally block passes null to end.
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferToken = transferStage?.let { ImageTransferProgress.begin(it) }
    return try {
        val response = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StoreBusinessProcessPayload>()),
                ReadRetryExecutor(transport),
            ) as BufferedApiResponse
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        val body = response.body
        if (response.isSuccessful) {
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(StoreBusinessProcessPayload.serializer()),
                    body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } else {
            // A body that is not an error envelope falls back to HTTP_<status>, the generic
            // message and the response's own request id.
            val errorEnvelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), body)
            }.getOrNull()
            throw ApiException(
                code = errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = errorEnvelope?.requestId ?: response.requestId,
                openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
                paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
                requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
                availableAmount = errorEnvelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
    } catch (error: ApiException) {
        // An interlock that is busy or lost drops the bound payment-window token, except when the
        // failed call is the lock request itself.
        if (
            error.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST",
            ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) transport.cancellationBoundary?.rejected(offlineIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled during IO, this throws cancellation instead of wrapping
        // the IOException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
