/*
 * Sends one employee-permissions request and returns the decoded payload, or throws a typed
 * exception. Protected calls first register with the cancellation boundary, then add the bearer
 * token and payment-window token, and may be refused while offline. Every call then goes either
 * through online recovery or through a buffered read-with-retry. Error bodies become ApiException,
 * and any ApiException lets the payment window and the cancellation boundary react before it is
 * rethrown.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.executeEmployeePermissions(
    protected: Boolean,
    builder: Request.Builder
): EmployeePermissionPayload {
    // The identity is taken from the builder before any headers are added, so only its path
    // matters; unprotected calls use null.
    val cancellationIdentity = if (protected) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // A missing token fails with status 401 before any network work starts.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Protected writes are refused up front while offline; business reads and paths ending in
    // /resolve are still sent.
    if (protected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferSession = transferStage?.let { ImageTransferProgress.begin(it) }
    return try {
        // Recovery gets a parser to check a recovered body and a callback that resends through the
        // same buffered retry.
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                // Validates that a recovered body parses as the expected envelope.
                { body -> json.decodeFromString(ApiEnvelope.serializer(EmployeePermissionPayload.serializer()), body).data },
                { retryRequest -> executeBufferedWithReadRetry(retryRequest) }
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // If the error body does not parse, the code becomes HTTP_<status> and the response's
            // own request id is used.
            val errorBody = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }
                .getOrNull()
            throw ApiException(
                code = errorBody?.error?.code ?: "HTTP_${response.code}",
                message = errorBody?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = errorBody?.requestId ?: response.requestId,
                openTaskCount = errorBody?.error?.details?.openTaskCount,
                paymentMethod = errorBody?.error?.details?.paymentMethod,
                requiredAmount = errorBody?.error?.details?.requiredAmount,
                availableAmount = errorBody?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis
            )
        }
        try {
            json.decodeFromString(
                ApiEnvelope.serializer(EmployeePermissionPayload.serializer()),
                response.body
            ).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // A busy or lost interlock drops the payment-window token, except when the failing call is
        // the lock request itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws its cancellation instead of reporting a
        // network error.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(error)
    } finally {
        // This runs on success and on every failure, so a started transfer session is always
        // ended; for paths with no transfer stage, end is called with null.
        ImageTransferProgress.end(transferSession)
    }
}
