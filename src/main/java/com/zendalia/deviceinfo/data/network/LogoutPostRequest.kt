/*
 * Sends a logout request and returns its decoded payload, turning every failure into an API
 * exception type. Protected calls consult the cancellation boundary, need a stored token and gain
 * auth and payment-window headers, while all calls gain device context and fixed headers.
 * Protected non-read calls are refused with 409 while offline, except paths ending in /resolve.
 * The request runs through online recovery when it is present, and otherwise through the buffered
 * retry call.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

suspend fun EggApiTransport.postLogoutRequest(
    builder: Request.Builder,
    protected: Boolean,
    requestScope: CoroutineScope,
): LogoutPayload {
    // The path comes from a throwaway build made before the auth and fixed headers are added, and
    // unprotected calls keep a null identity.
    val identity = if (protected) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }

    if (protected) {
        // A missing token fails before any network work, as a 401 UNAUTHORIZED ApiException.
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

    if (
        protected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null,
        )
    }

    // Only paths that stage maps to a stage get a transfer id, and other paths leave it null,
    // which end still receives in finally.
    val transferId = ImageTransferProgress.stage(request.url.encodedPath)?.let(
        ImageTransferProgress::begin
    )
    try {
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                { body -> decodeLogoutEnvelope(body) },
                { executeLogoutRequest(it) }
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An undecodable error body is not fatal: the code falls back to HTTP_<status>, so a
            // 503 becomes HTTP_503, and the request id comes from the response.
            val errorEnvelope = runCatching {
                json.decodeFromString(
                    ApiErrorEnvelope.serializer(),
                    response.body
                )
            }.getOrNull()
            throw ApiException(
                code = errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = errorEnvelope?.requestId ?: response.requestId,
                openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
                paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
                requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
                availableAmount = errorEnvelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        // A decode failure on a successful response becomes ApiResponseException, which the next
        // catch rethrows untouched.
        return try {
            decodeLogoutEnvelope(response.body)
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // Interlock busy or lost errors reject the payment window token, except on the
        // payment-lock path itself.
        if (
            exception.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST"
            ) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) cancellationBoundary?.rejected(identity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // If requestScope was cancelled, this throws cancellation instead of reporting a network
        // error.
        requestScope.coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        // Transfer progress is released on every exit path.
        ImageTransferProgress.end(transferId)
    }
}
