/*
 * Sends a store-employee archive request and returns the decoded employee-state payload. Protected
 * calls register with the cancellation boundary, carry a bearer token, interlock headers and a
 * payment window binding, and go through online recovery when it is set; other calls execute
 * directly with read retry. Error statuses become an ApiException built from the error envelope,
 * undecodable bodies become ApiResponseException, and I/O failures become ApiNetworkException.
 * Image transfer progress for the path is opened before sending and always closed in finally.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun EggApiTransport.archiveStoreEmployeePost(
    scope: CoroutineScope,
    protectedCall: Boolean,
    builder: Request.Builder
): StoreJobEmployeeStatePayload {
    // The identity is taken from the path before any auth header is added, and is handed back to
    // the boundary only when an ApiException is caught below.
    val cancellationIdentity = if (protectedCall) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protectedCall) {
        // A missing token fails with a 401 before any header is set or any request is sent.
        val accessToken = tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    builder.header("Accept", "application/json")
    builder.header("X-Employee-Access-Protocol", "1")
    builder.header("Cache-Control", "no-store")
    val request = builder.build()
    // Offline protected writes are refused up front unless the path ends in /resolve; this throw
    // sits outside the try, so the catch handlers below never see it.
    if (
        protectedCall && onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val progressToken = imageStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (protectedCall && onlineRecovery != null) {
            val recovery = onlineRecovery!!
            recovery.executeHttp(
                request,
                // Validates that a replayed body still decodes as the expected payload.
                { rawBody -> json.decodeFromString<ApiEnvelope<StoreJobEmployeeStatePayload>>(rawBody).data },
                { retryRequest -> executeBufferedWithReadRetry(retryRequest) }
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // A body that is not an error envelope yields null, so the exception falls back to
            // HTTP_ plus the status code, a generic message and the response's own request id.
            val envelope = runCatching {
                json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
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
        try {
            return json.decodeFromString<ApiEnvelope<StoreJobEmployeeStatePayload>>(response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Interlock busy or lost errors drop the payment window token, except when they come from
        // the lock endpoint itself.
        if (
            setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(error.code) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        if (protectedCall) {
            cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the scope was cancelled, this throws its cancellation instead of wrapping the I/O
        // error.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
