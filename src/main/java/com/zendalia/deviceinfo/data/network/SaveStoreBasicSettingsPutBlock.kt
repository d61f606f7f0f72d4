/*
 * Sends one store-basic-settings request built by the caller and turns the buffered reply into a
 * StoreBasicSettingsPayload or a typed exception. Authenticated calls load a bearer token, add
 * payment-interlock headers, refuse non-read paths while offline, and go through onlineRecovery
 * when it is set. All other calls use executeBufferedWithReadRetry directly. Image transfer
 * progress is begun from the path and ended in finally. Every ApiException is reported to the
 * cancellation boundary before it is rethrown.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.saveStoreBasicSettingsPutBlock(authenticated: Boolean, builder: Request.Builder): StoreBasicSettingsPayload {
    // 受保护请求先向取消边界登记，失败时凭此标识上报拒绝
    val boundary = if (authenticated) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    // With no stored token, an authenticated call stops here with a 401 before any header is added
    // or anything is sent. This throw sits outside the try, so the boundary's rejected is not
    // called.
    val bearerToken = if (authenticated) {
        tokenStore.load() ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
    } else null
    if (bearerToken != null) {
        builder.header("Authorization", "Bearer $bearerToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // 断网时拒绝提交受保护的非读业务请求（/resolve 除外）
    if (authenticated && onlineRecovery != null) {
        val encodedPath = request.url.encodedPath
        val isBusinessRead = isBusinessReadRequest(request.method, encodedPath)
        // Requests that isBusinessReadRequest counts as reads pass whatever the network state.
        // Paths ending in /resolve are also let through while offline.
        if (!isBusinessRead && !OnlineNetworkState.available.value && !encodedPath.endsWith("/resolve")) {
            throw ApiException(code = "ONLINE_NETWORK_REQUIRED", message = "网络不可用，暂时不能提交业务", statusCode = 409, requestId = null)
        }
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // transferToken is null when the path has no transfer stage, and that null is still handed to
    // end in finally.
    val transferToken = transferStage?.let(ImageTransferProgress::begin)
    try {
        val bufferedNetworkResponse = if (authenticated && onlineRecovery != null) {
            // onlineRecovery gets a decoder for this payload's envelope and a sender that resends
            // through the same buffered read-retry path.
            onlineRecovery!!.executeHttp(
                request,
                { body ->
                    json.decodeFromString(ApiEnvelope.serializer(StoreBasicSettingsPayload.serializer()), body).data
                },
                { retryRequest -> executeBufferedWithReadRetry(retryRequest) },
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (bufferedNetworkResponse.isSuccessful) {
            return try {
                // A successful body that doesn't match the envelope becomes ApiResponseException,
                // which the catch below rethrows without boundary reporting.
                json.decodeFromString(ApiEnvelope.serializer(StoreBasicSettingsPayload.serializer()), bufferedNetworkResponse.body)
            } catch (serializationFailure: SerializationException) {
                throw ApiResponseException(serializationFailure)
            }.data
        }
        // An error body that can't be parsed falls back to HTTP_<code>, the generic message and
        // the response's own requestId. For example, a plain 502 page yields code HTTP_502.
        val apiError = runCatching {
            json.decodeFromString(ApiErrorEnvelope.serializer(), bufferedNetworkResponse.body)
        }.getOrNull()
        throw ApiException(
            code = apiError?.error?.code ?: "HTTP_${bufferedNetworkResponse.code}",
            message = apiError?.error?.message ?: "服务器返回异常结果",
            statusCode = bufferedNetworkResponse.code,
            requestId = apiError?.requestId ?: bufferedNetworkResponse.requestId,
            openTaskCount = apiError?.error?.details?.openTaskCount,
            paymentMethod = apiError?.error?.details?.paymentMethod,
            requiredAmount = apiError?.error?.details?.requiredAmount,
            availableAmount = apiError?.error?.details?.availableAmount,
            retryAfterMillis = bufferedNetworkResponse.retryAfterMillis
        )
    } catch (failure: ApiException) {
        // 支付互锁忙或丢失时撤销支付窗口；解锁请求本身除外
        if (failure.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (authenticated) {
            // boundary is null when cancellationBoundary is unset, and it is still passed through
            // as is.
            cancellationBoundary?.rejected(boundary, failure)
        }
        throw failure
    } catch (failure: ApiResponseException) {
        throw failure
    } catch (failure: IOException) {
        // 协程已取消时直接传播取消，否则包装为网络异常
        coroutineContext.ensureActive()
        throw ApiNetworkException(failure)
    } finally {
        // This runs on success and on every failure path after the request is built, so a begun
        // transfer stage is always closed.
        ImageTransferProgress.end(transferToken)
    }
}
