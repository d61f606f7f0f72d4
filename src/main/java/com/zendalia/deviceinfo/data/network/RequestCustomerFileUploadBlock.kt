/*
 * Sends one request for a file-upload authorization and returns the decoded payload, or throws a
 * typed API error. Protected calls first register with the cancellation boundary, then get the
 * bearer token and payment-window binding, and are refused offline unless they are read-only or a
 * resolve path. Upload progress is opened around the call and always ended in the finally block.
 * Failures become ApiException, ApiResponseException for an unreadable success body, or
 * ApiNetworkException for I/O errors.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.requestCustomerFileUploadBlock(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): FileUploadAuthorizationPayload {
    // The builder is built here only to read the path before headers are added; requestIdentity
    // stays null for unprotected calls.
    val requestIdentity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (isProtected) {
        // A missing token fails with 401 UNAUTHORIZED before any network traffic.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // 离线时拒绝提交非只读业务请求（/resolve 除外）。
    if (isProtected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    val uploadStage = ImageTransferProgress.stage(request.url.encodedPath)
    // uploadScope is null when the path has no upload stage, and it is passed to end regardless.
    val uploadScope = uploadStage?.let(ImageTransferProgress::begin)
    return try {
        // With online recovery, the buffered read-retry execution runs inside executeHttp as its
        // lambda; otherwise it is called directly.
        val response = if (isProtected && transport.onlineRecovery != null) transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<FileUploadAuthorizationPayload>())) { value -> transport.executeBufferedWithReadRetry(value) } else transport.executeBufferedWithReadRetry(request)
        if (!response.isSuccessful) {
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            // Envelope fields win over HTTP data; a 503 whose body cannot be decoded gives code
            // HTTP_503 and the generic message.
            throw ApiException(
                code = envelope?.error?.code ?: "HTTP_${response.code}",
                message = envelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = envelope?.requestId ?: response.requestId,
                openTaskCount = envelope?.error?.details?.openTaskCount,
                paymentMethod = envelope?.error?.details?.paymentMethod,
                requiredAmount = envelope?.error?.details?.requiredAmount,
                availableAmount = envelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis
            )
        }
        // 成功响应无法解析时按响应异常上报。
        try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(FileUploadAuthorizationPayload.serializer()),
                response.body
            ).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Busy or lost interlock errors reject the payment window token, except on the lock
        // endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (isProtected) transport.cancellationBoundary?.rejected(requestIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // Rethrows cancellation if the coroutine was cancelled, so a cancelled call is not
        // reported as a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally { ImageTransferProgress.end(uploadScope) }
}
