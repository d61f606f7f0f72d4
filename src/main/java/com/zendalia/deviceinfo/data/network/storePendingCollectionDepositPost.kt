/*
 * Sends a store pending-collection deposit request and decodes its mutation result. Protected
 * calls first get a cancellation identity, a bearer token and payment-interlock headers; then
 * every call gets device context plus JSON, employee-protocol and no-store headers. Protected
 * calls with an online recovery go through its executeHttp with two request runners, while other
 * calls go straight to executeBufferedWithReadRetry. Failed responses become ApiException, which
 * also notifies the payment window and the cancellation boundary before being rethrown, and any
 * image transfer lease is ended on every exit.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.security.AccessTokenStore
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.OnlineRequestRecovery
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun executeStorePendingCollectionDepositPostCore(
    isProtected: Boolean,
    json: Json,
    client: OkHttpClient,
    tokenStore: AccessTokenStore,
    online: OnlineRequestRecovery?,
    cancellationBoundary: CancellationNetworkBoundary?,
    deviceContextProvider: (() -> ClientDeviceContextPayload)?,
    executeBufferedWithReadRetry: suspend (Request) -> BufferedApiResponse,
    builder: Request.Builder,
): StorePendingCollectionMutationResponse {
    // The builder is built here only to read the URL path, before any headers are added; the
    // identity is kept so a rejection can be reported against it later.
    val cancellationIdentity = if (isProtected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (isProtected) {
        // A missing token fails with 401 before any header is set or any request is sent.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store").build()
    val onlineRecovery = online
    // This fails fast with 409 only for protected writes while the network flag is false; read
    // requests and paths ending in "/resolve" still proceed.
    if (isProtected && onlineRecovery != null && !request.method.isBusinessReadRequest(request.url.encodedPath) &&
        !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // A lease exists only when the path maps to a transfer stage; otherwise null reaches end in
    // finally.
    val imageTransferLease: String? = ImageTransferProgress.stage(request.url.encodedPath)?.let { ImageTransferProgress.begin(it) }
    try {
        try {
            val response = if (isProtected && onlineRecovery != null) onlineRecovery.executeHttp(
                request,
                { body -> json.decodeFromString<ApiEnvelope<StorePendingCollectionMutationResponse>>(body).data },
                storePendingCollectionDepositHttp(executeBufferedWithReadRetry)
            )
            else executeBufferedWithReadRetry(request)
            if (!response.isSuccessful) {
                // A body that is not an error envelope falls back to the status, so a 503 gives
                // code "HTTP_503".
                val envelope = runCatching { json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
                throw ApiException(envelope?.error?.code ?: "HTTP_${response.code}", envelope?.error?.message ?: "服务器返回异常结果", response.code, envelope?.requestId ?: response.requestId, envelope?.error?.details?.openTaskCount, envelope?.error?.details?.paymentMethod, envelope?.error?.details?.requiredAmount, envelope?.error?.details?.availableAmount, response.retryAfterMillis)
            }
            // A body that fails to decode is wrapped as ApiResponseException.
            return try { json.decodeFromString<ApiEnvelope<StorePendingCollectionMutationResponse>>(response.body).data }
            catch (error: SerializationException) { throw ApiResponseException(error) }
        } catch (error: ApiException) {
            // A busy or lost interlock rejects the payment window, except when the failing request
            // is the lock request itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY","PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
            if (isProtected) cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
        }
    }
    // Response errors pass through as they are; other I/O failures are wrapped as network errors.
    catch (error: ApiResponseException) { throw error }
    catch (error: IOException) { currentCoroutineContext().ensureActive(); throw ApiNetworkException(error) }
    finally { ImageTransferProgress.end(imageTransferLease) }
}
