/*
 * Sends a request through EggApiTransport and returns the data field of the JSON envelope, decoded
 * as T. Protected calls first consult the cancellation boundary, then get bearer and
 * payment-interlock headers, may be refused while offline, and run through online recovery when it
 * is configured. Failures become ApiException, ApiResponseException or ApiNetworkException. Image
 * transfer progress is ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonElement
import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend inline fun <reified T> EggApiTransport.post(protected: Boolean, builder: Request.Builder): T = coroutineScope {
    // The builder is built here only to read its path; the identity returned is handed back to the
    // boundary if the call is rejected.
    val cancellationIdentity = if (protected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protected) {
        // A missing token fails before any network traffic, with a 401-coded ApiException.
        val access = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $access")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Offline refusal applies only to protected, non-read requests when recovery exists; paths
    // ending in /resolve are exempt.
    if (protected && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // Transfers with a progress stage are tracked until the request finishes.
    val transfer = ImageTransferProgress.stage(request.url.encodedPath)?.let { ImageTransferProgress.begin(it) }
    try {
        val response = if (protected && onlineRecovery != null) {
            // Recovery gets a callback that saves a refreshed token, plus the buffered executor
            // that performs the call.
            onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(this@post, typeOf<JsonElement>()), { executeBufferedWithReadRetry(it) })
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An error body that isn't a valid envelope decodes to null, so the code becomes
            // HTTP_<status>, for example HTTP_502, with a generic message.
            val envelope = runCatching { json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
            throw ApiException(
                envelope?.error?.code ?: "HTTP_${response.code}",
                envelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                envelope?.requestId ?: response.requestId,
                envelope?.error?.details?.openTaskCount,
                envelope?.error?.details?.paymentMethod,
                envelope?.error?.details?.requiredAmount,
                envelope?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        }
        try {
            json.decodeFromString<ApiEnvelope<T>>(response.body).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // Interlock busy or lost errors reject the payment window token, except on the lock
        // request itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            cancellationBoundary?.rejected(cancellationIdentity, exception)
        }
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, ensureActive throws cancellation instead of reporting a
        // network error.
        ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(transfer)
    }
}
