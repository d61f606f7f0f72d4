/*
 * Sends a request for a NearbyPage and returns the decoded page, or throws one of ApiException,
 * ApiResponseException or ApiNetworkException. Protected calls first get an identity from the
 * cancellation boundary. They then add the stored bearer token and the interlock headers, and go
 * through online recovery when it is present. All other calls use the buffered read-retry path
 * directly. Image-transfer progress starts for paths that map to a stage and ends in the finally
 * block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.nearby.NearbyPage
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.executePendingProximity(
    scope: CoroutineScope,
    isProtected: Boolean,
    builder: Request.Builder,
): NearbyPage {
    // The identity comes from the path alone, before any headers are added. It is null for
    // unprotected calls or when there is no boundary, and is passed back only on rejection.
    var nativeTraceId: CancellationNetworkIdentity? = if (isProtected) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // With no stored token, the call fails with a 401 before any network work. Because this
        // throw happens outside the try, no rejection handling runs.
        val token = tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // 网络不可用时拒绝提交非读取类业务请求（/resolve 除外）。
    if (isProtected && 
        onlineRecovery != null && 
        !isBusinessReadRequest(request.method, request.url.encodedPath) && 
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")) {
        // This is reached only for protected, non-read calls when online recovery exists and the
        // network is marked unavailable.
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    
    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    // When the path has no stage, the token is null, and that null is still passed to end.
    val token = stage?.let { ImageTransferProgress.begin(it) }
    try {
        val response = if (isProtected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(this@executePendingProximity, typeOf<NearbyPage>()), ReadRetryExecutor(this@executePendingProximity))
        } else {
            executeBufferedWithReadRetry(request)
        }
        val responseBody = response.body
        if (response.isSuccessful) {
            try {
                // Only the envelope's data is returned. A body that does not match is wrapped, and
                // the later catch rethrows it unchanged.
                return json.decodeFromString(ApiEnvelope.serializer(NearbyPage.serializer()), responseBody)
                    .data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        
        // 非成功响应：尽量解析错误信封，解析失败时回退到 HTTP 状态码。
        val error = runCatching {
            json.decodeFromString(ApiErrorEnvelope.serializer(), responseBody)
        }.getOrNull()
        // For example, a 503 with an unparsable body gives the code "HTTP_503", the generic
        // message and the response's own request id.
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
    } catch (error: ApiException) {
        // This catch also receives the ApiException thrown just above, so HTTP error replies reach
        // these steps too.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            cancellationBoundary?.rejected(nativeTraceId, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // 协程已取消时抛出取消异常，否则包装为网络异常。
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        // This runs on every exit, including a successful return.
        ImageTransferProgress.end(token)
    }
}
