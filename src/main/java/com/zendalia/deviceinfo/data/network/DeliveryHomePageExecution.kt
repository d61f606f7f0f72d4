/*
 * Sends one delivery request and returns the `data` object from its JSON envelope. Protected calls
 * first notify the cancellation boundary, then get a bearer token and the payment-window binding,
 * and may go through onlineRecovery; other calls go straight to the buffered transport with read
 * retry. A non-success response becomes an ApiException built from the error envelope, or from the
 * status code if that envelope cannot be read. A success body that cannot be decoded becomes
 * ApiResponseException, and IO failures become ApiNetworkException. Image-transfer progress starts
 * before the call and ends whatever the outcome.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

internal suspend fun CoroutineScope.executeDeliveryHomePage(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): JsonObject {
    // The boundary sees the path before any headers are added; the identity it returns is handed
    // back to it when an ApiException is rejected.
    val identity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token throws a 401 before the try block, so neither the boundary's rejected
        // hook nor progress tracking runs for it.
        val token = transport.tokenStore.load()
            ?: throw ApiException(
                "UNAUTHORIZED",
                "请先登录",
                401,
                null,
            )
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

    // Applies only to protected requests when recovery is configured and isBusinessReadRequest
    // does not match; paths ending in "/resolve" are exempt. Such a request made while offline
    // fails with 409 and is never sent.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null,
        )
    }

    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    // progressKey stays null when the path has no stage, and end still receives it in finally.
    val progressKey = stage?.let(ImageTransferProgress::begin)
    return try {
        // With recovery, executeHttp gets a decoder for the success envelope and a lambda that
        // performs the actual buffered send.
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                { body ->
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(JsonObject.serializer()),
                        body,
                    ).data
                },
                { pendingRequest -> transport.executeBufferedWithReadRetry(pendingRequest) },
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An error body that cannot be parsed falls back to the HTTP status.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            val backendError = envelope?.error
            val details = backendError?.details
            // For example, a 503 with an unreadable body gives code "HTTP_503" and takes the
            // request id from the response.
            throw ApiException(
                backendError?.code ?: "HTTP_${response.code}",
                backendError?.message ?: "服务器返回异常结果",
                response.code,
                envelope?.requestId ?: response.requestId,
                details?.openTaskCount,
                details?.paymentMethod,
                details?.requiredAmount,
                details?.availableAmount,
                response.retryAfterMillis,
            )
        }
        try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(JsonObject.serializer()),
                response.body,
            ).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Busy or lost interlock errors reject the payment-window token, except on the lock
        // endpoint itself.
        if (
            error.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST",
            ) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        // Reached both by the status-error throw above and by ApiExceptions coming from
        // onlineRecovery.
        if (isProtected) {
            transport.cancellationBoundary?.rejected(identity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, ensureActive throws cancellation instead, so the IO
        // error is not reported as a network failure.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressKey)
    }
}
