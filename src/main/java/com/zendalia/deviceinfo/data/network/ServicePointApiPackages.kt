/*
 * Sends a service point packages request and turns the response into a package list or a typed
 * exception. Protected calls add bearer and interlock headers, refuse non-read submissions while
 * offline, and run through online recovery when it is configured. Image transfer progress is begun
 * before the call and always ended in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

/**
 * Executes a service point packages request and decodes the returned package list.
 *
 * 受保护请求会附加鉴权与支付互锁头，并在配置了在线恢复时经由其执行。
 */
internal suspend fun EggApiTransport.executePackages(
    protected: Boolean,
    request: Request.Builder,
): List<ServicePointPackage> {
    // The identity is taken from the path before headers are added and is handed back to
    // rejected() if the call fails.
    val cancellationIdentity = if (protected) cancellationBoundary?.beforeRequest(request.build().url.encodedPath) else null
    if (protected) {
        // A missing stored token fails with 401 before any network traffic.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        request.header("Authorization", "Bearer $token")
        request.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(request)
    }
    attachSupportDeviceContext(request, deviceContextProvider)
    val built = request.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store").build()
    // Requests classed as business reads and paths ending in "/resolve" still proceed offline.
    if (protected && onlineRecovery != null && !isBusinessReadRequest(built.method, built.url.encodedPath) && !OnlineNetworkState.available.value && !built.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    val stage = ImageTransferProgress.stage(built.url.encodedPath)
    val imageProgressToken = stage?.let { ImageTransferProgress.begin(it) }
    try {
    val response = if (protected && onlineRecovery != null) {
        onlineRecovery!!.executeHttp(built, ApiEnvelopeDecoder(this@executePackages, typeOf<List<ServicePointPackage>>())) { candidate -> executeBufferedWithReadRetry(candidate) }
    } else {
        executeBufferedWithReadRetry(built)
    }
    if (!response.isSuccessful) {
        // An unreadable error body becomes null, so the code falls back to "HTTP_<status>", such
        // as "HTTP_502", with a generic message.
        val envelope = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
        throw ApiException(envelope?.error?.code ?: "HTTP_${response.code}", envelope?.error?.message ?: "服务器返回异常结果", response.code, envelope?.requestId ?: response.requestId, envelope?.error?.details?.openTaskCount, envelope?.error?.details?.paymentMethod, envelope?.error?.details?.requiredAmount, envelope?.error?.details?.availableAmount, response.retryAfterMillis)
    }
    return try { json.decodeFromString(ApiEnvelope.serializer(ListSerializer(ServicePointPackage.serializer())), response.body).data } catch (exception: SerializationException) { throw ApiResponseException(exception) }
    } catch (exception: ApiException) {
        // Interlock busy or lost errors drop the payment window token, except on the lock endpoint
        // itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !built.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (protected) cancellationBoundary?.rejected(cancellationIdentity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // This rethrows cancellation if the coroutine was cancelled, so a cancelled call is not
        // reported as a network failure.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        // This runs on success and on every failure, and end() receives null when the path has no
        // stage.
        ImageTransferProgress.end(imageProgressToken)
    }
}
