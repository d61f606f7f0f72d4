/*
 * Sends a POST-style employee reinstatement request and returns the decoded
 * StoreJobEmployeeStatePayload. Protected calls first take a cancellation token, then get a bearer
 * token, interlock headers and a payment window binding. All calls get the device context and
 * fixed JSON headers. A protected call fails early when the network is offline, unless it is a
 * read or a /resolve path. It then goes out either through the online recovery layer or straight
 * to the buffered transport. An error status becomes an ApiException, a bad body becomes an
 * ApiResponseException and an IO failure becomes an ApiNetworkException, and image progress is
 * always closed at the end.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun reinstateEmployeePost(
    isProtected: Boolean,
    transport: EggApiTransport,
    requestBuilder: Request.Builder,
    coroutineScope: CoroutineScope
): StoreJobEmployeeStatePayload {
    // The token comes from the URL path before any auth headers are added. For unprotected calls
    // it stays null, and the boundary is never told of their failures.
    val cancellationToken: CancellationNetworkIdentity? = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token throws a 401 before the try block, so neither the boundary nor the
        // payment window hears of it.
        val tokenValue = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        requestBuilder.header("Authorization", "Bearer $tokenValue")
            .header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    attachSupportDeviceContext(requestBuilder, transport.deviceContextProvider)
    requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    // The request is built once after all headers are set, so the gate, the progress stage and
    // both send paths see the same request.
    val builtRequest = requestBuilder.build()

    // 网络不可用时，除读取请求和 /resolve 请求外，受保护的业务请求直接失败。
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(builtRequest.method, builtRequest.url.encodedPath) &&
        OnlineNetworkState.available.value.not() &&
        builtRequest.url.encodedPath.endsWith("/resolve").not()
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // Paths with no stage give a null token, and end() in finally still receives that null.
    val progressStage = ImageTransferProgress.stage(builtRequest.url.encodedPath)
    val imageProgressToken = progressStage?.let(ImageTransferProgress::begin)

    try {
        // With recovery, the layer may send candidate requests, each through the buffered helper;
        // without it, the request goes out once.
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                builtRequest,
                ApiEnvelopeDecoder(transport, typeOf<StoreJobEmployeeStatePayload>())
            ) { candidate -> reinstateEmployeeBufferedRequest(transport, candidate) }
        } else {
            transport.executeBufferedWithReadRetry(builtRequest)
        }

        if (!response.isSuccessful) {
            // 错误体无法解析时，回退到 HTTP 状态码和响应头中的请求信息。
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            val parsedErrorEnvelope = envelope
            // For example, a 503 with an unparsable body becomes "HTTP_503" with the generic
            // message and the response's request id.
            val code = parsedErrorEnvelope?.error?.code
                ?: "HTTP_${response.code}"
            val message = parsedErrorEnvelope?.error?.message
                ?: "服务器返回异常结果"
            val httpCode = response.code
            val requestId = parsedErrorEnvelope?.requestId ?: response.requestId
            val details = parsedErrorEnvelope?.error?.details
            val openTaskCount = details?.openTaskCount
            val paymentMethod = details?.paymentMethod
            val requiredAmount = details?.requiredAmount
            val availableAmount = details?.availableAmount
            val retryAfterMillis = response.retryAfterMillis
            // The detail fields stay null when the envelope has no details.
            throw ApiException(code, message, httpCode, requestId, openTaskCount, paymentMethod, requiredAmount, availableAmount, retryAfterMillis)
        }

        // A decode failure is wrapped, so callers see a response-format error rather than a raw
        // SerializationException.
        return try {
            transport.json
                .decodeFromString(ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()), response.body)
                .data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // 服务端错误同样通知取消边界。
        if (
            error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            builtRequest.url.encodedPath.endsWith("/purchase-payment-lock").not()
        ) PaymentWindowToken.reject()
        // A BUSY or LOST interlock error has already rejected the payment window, unless the
        // failing path was the lock request itself. A protected call then reports the error to the
        // boundary and rethrows it unchanged.
        if (isProtected) transport.cancellationBoundary?.rejected(cancellationToken, error)
        throw error
    } catch (error: ApiResponseException) {
        // It is rethrown as is, so it is never reported as a network failure.
        throw error
    } catch (error: IOException) {
        // 协程已取消时抛出取消异常，而不是报告为网络失败。
        coroutineScope.coroutineContext.ensureActive()
        // Only ApiException failures reach the boundary; other exception types pass through
        // unwrapped.
        throw ApiNetworkException(error)
    } finally {
        // This runs on success and on every failure path.
        ImageTransferProgress.end(imageProgressToken)
    }
}
