/*
 * Sends one store delivery process request and returns the decoded payload data. Protected calls
 * register with the cancellation boundary, add a bearer token and bind the payment window, may be
 * refused while offline, and go through online recovery when it is set. Other calls use buffered
 * read retry directly. Failures become ApiException, ApiResponseException or ApiNetworkException,
 * and image progress is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

suspend fun CoroutineScope.executeStoreDeliveryProcess(
    protectedCall: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): StoreChildProcessPayload {
    // Stays null for unprotected calls; it is handed back to the boundary when an ApiException is
    // reported.
    var networkIdentity: CancellationNetworkIdentity? = null
    if (protectedCall) {
        // Builds a throwaway request only to read its encoded path before the auth headers are
        // added.
        networkIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (protectedCall) {
        // A missing stored token fails with 401 before any network work happens.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Offline writes are refused with 409 only when recovery exists; read requests and paths
    // ending in /resolve still go out.
    if (
        protectedCall &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // The progress token is null when the path has no image stage, and it is passed to end in
    // either case.
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val token = imageStage?.let(ImageTransferProgress::begin)

    try {
        val response =
            if (protectedCall && transport.onlineRecovery != null) {
                // Recovery receives both a decoder and a retry executor, so it can replay the
                // request itself.
                transport.onlineRecovery!!.executeHttp(
                    request,
                    { body -> transport.json.decodeFromString<ApiEnvelope<StoreChildProcessPayload>>(body).data },
                    { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) }
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
        if (response.isSuccessful) {
            return try {
                transport.json.decodeFromString<ApiEnvelope<StoreChildProcessPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        // A body that is not an error envelope gives null, so the code falls back to HTTP_ plus
        // the status, for example HTTP_502.
        val envelope = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
        }.getOrNull()
        throw ApiException(
            envelope?.error?.code ?: "HTTP_${response.code}",
            envelope?.error?.message ?: "服务器返回异常结果",
            response.code,
            envelope?.requestId ?: response.requestId,
            envelope?.error?.details?.openTaskCount,
            envelope?.error?.details?.paymentMethod,
            envelope?.error?.details?.requiredAmount,
            envelope?.error?.details?.availableAmount,
            response.retryAfterMillis
        )
    } catch (error: ApiException) {
        // A lost or busy payment interlock invalidates the bound payment window, except on the lock request itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        // Only protected calls report the failure, using the identity that beforeRequest returned.
        if (protectedCall) transport.cancellationBoundary?.rejected(networkIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Decode failures are rethrown unchanged.
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws its cancellation instead of reporting a
        // network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(token)
    }
}
