/*
 * Sends one caller-built HTTP request and returns the AuthPayload from the JSON envelope.
 * Protected calls first check in with the cancellation boundary, then attach the stored bearer
 * token and payment window token, and may be refused while offline. Unprotected calls go straight
 * to the buffered transport. Failures surface as ApiException, ApiResponseException or
 * ApiNetworkException, and any image transfer progress that was begun is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.loginCodePost(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): AuthPayload {
    // The identity is taken from the builder's path before headers are added, and it is passed
    // back only if an ApiException is caught inside the try below.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(
            builder.build().url.encodedPath
        )
    } else {
        null
    }
    if (isProtected) {
        val token = transport.tokenStore.load()
        // A missing token fails with 401 before any request is sent.
        if (token == null) {
            throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401)
        }
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)

    builder.header("Accept", "application/json")
    builder.header("X-Employee-Access-Protocol", "1")
    builder.header("Cache-Control", "no-store")

    val request = builder.build()
    // A protected, non-read request offline fails here with 409 and no network call, but only when
    // onlineRecovery exists; paths ending in /resolve always pass.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409
        )
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // This is null when the path has no transfer stage, and that null still reaches end in the
    // finally block.
    val transferId = transferStage?.let(ImageTransferProgress::begin)
    return try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            // The recovery path gets the envelope decoder and buffered executor so it can perform
            // and read the request itself.
            transport.onlineRecovery!!.executeHttp(
                request,
                { body ->
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(AuthPayload.serializer()),
                        body
                    ).data
                },
                transport::executeBufferedWithReadRetry
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(AuthPayload.serializer()),
                    response.body
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        // An unreadable error body gives null, so fallbacks apply; for example, a 502 with an HTML
        // body yields code HTTP_502 and the response's own requestId.
        val errorEnvelope = runCatching {
            transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
            retryAfterMillis = response.retryAfterMillis
        )
    } catch (error: ApiException) {
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST")) {
            // The payment lock request itself must not close the local payment window.
            if (!request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
        }
        if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // Under cancellation this throws CancellationException, so a cancelled call is not
        // reported as a network error.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferId)
    }
}
