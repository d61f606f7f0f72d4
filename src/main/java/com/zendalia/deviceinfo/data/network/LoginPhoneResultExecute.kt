/*
 * Sends one request whose success body carries an OwnerLoginPhoneResult, decodes it from the
 * envelope, and turns failures into ApiException, ApiResponseException or ApiNetworkException.
 * Protected calls first register with the cancellation boundary, then require a stored token and
 * bind the payment window token. Offline protected writes are refused before sending. Image
 * transfer progress opens before the call and is always closed in finally. On ApiException,
 * interlock errors reject the payment window token and the boundary is told.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun CoroutineScope.loginPhoneResultExecute(isProtected: Boolean, transport: EggApiTransport, builder: Request.Builder): OwnerLoginPhoneResult {
    // Kept outside the try so the same identity reaches rejected() on failure; it stays null when
    // the call is unprotected or there is no boundary.
    var cancellationIdentity: CancellationNetworkIdentity? = null
    var transferStage: String? = null
    if (isProtected) {
        transport.cancellationBoundary?.let { boundary ->
            val path = builder.build().url.encodedPath
            cancellationIdentity = boundary.beforeRequest(path)
        }
    }
    if (isProtected) {
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    // Device context is attached whether or not the call is protected.
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request2 = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // 离线时拒绝受保护的写请求；只读请求与 /resolve 不受此限制。
    if (isProtected && transport.onlineRecovery != null && !isBusinessReadRequest(request2.method, request2.url.encodedPath) && !OnlineNetworkState.available.value && !request2.url.encodedPath.endsWith("/resolve")) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null
        )
    }
    // Null for paths without a stage; end() receives the same value.
    transferStage = ImageTransferProgress.stage(request2.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        // 受保护请求在配置了在线恢复时经由它执行，其余请求直接带读重试执行。
        val response = if (isProtected && transport.onlineRecovery != null) {
            // Online recovery gets a decoder for the success body and a block that performs the
            // buffered call.
            transport.onlineRecovery!!.executeHttp(
                request2,
                { transport.json.decodeFromString<ApiEnvelope<OwnerLoginPhoneResult>>(it).data }) {
                transport.executeBufferedWithReadRetry(it)
            }
        } else {
            transport.executeBufferedWithReadRetry(request2)
        }

        return if (response.isSuccessful) {
            try {
                transport.json.decodeFromString<ApiEnvelope<OwnerLoginPhoneResult>>(
                    response.body
                ).data
            } catch (error: SerializationException) {
                // Rethrown unchanged by the handler below, so it skips the ApiException handling.
                throw ApiResponseException(error)
            }
        } else {
            // An error body that cannot be parsed falls back to defaults: a 503 with plain text
            // yields code "HTTP_503" and the generic message.
            val errorBody = try {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
            } catch (ignored: Throwable) {
                null
            }
            val responseCode = errorBody?.error?.code ?: "HTTP_${response.code}"
            val responseMessage = errorBody?.error?.message ?: "服务器返回异常结果"
            val responseRequestId = errorBody?.requestId ?: response.requestId
            val details = errorBody?.error?.details
            throw ApiException(
                responseCode,
                responseMessage,
                response.code,
                responseRequestId,
                details?.openTaskCount,
                details?.paymentMethod,
                details?.requiredAmount,
                details?.availableAmount,
                response.retryAfterMillis
            )
        }
    } catch (error: ApiException) {
        // 支付互锁忙或丢失时（锁请求本身除外）作废支付窗口令牌。
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && request2.url.encodedPath.endsWith("/purchase-payment-lock").not()) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of reporting a network
        // error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferStage)
    }
}
