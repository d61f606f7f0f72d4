/*
 * Sends one current-user task request and returns the decoded payload, turning failures into
 * ApiException types. Protected calls register their path with the cancellation boundary, add
 * bearer and payment-window headers, and block offline writes. Protected calls with online
 * recovery run through its executeHttp wrapper, which calls back into buffered execution. All
 * other calls execute directly. Error bodies feed the thrown exception, payment interlock failures
 * reject the window token, and image progress is ended in every case.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.executeCurrentUserTask(
    transport: EggApiTransport,
    protected: Boolean,
    builder: Request.Builder
): CurrentUserTaskPayload {
    // Taken before the token check; this identity is passed back to rejected when the call ends in
    // an ApiException.
    val cancellationIdentity = if (protected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        val accessToken = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)

    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    val readRequest = transport.onlineRecovery != null &&
        isBusinessReadRequest(request.method, request.url.encodedPath)
    // Only protected non-read calls are blocked offline, and paths ending in "/resolve" are
    // exempt. An offline protected POST to any other path throws this 409 before any network call.
    if (protected && transport.onlineRecovery != null && !readRequest &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409
        )
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    // Null when the path has no image stage; end then receives that null.
    val imageToken = imageStage?.let(ImageTransferProgress::begin)
    try {
        val rawResponse = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<CurrentUserTaskPayload>())
            ) { provisionalRequest ->
                transport.executeBufferedWithReadRetry(provisionalRequest)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!rawResponse.isSuccessful) {
            // An unreadable error body falls back to generic values
            val error = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(rawResponse.body)
            }.getOrNull()
            // A 503 with an unparseable body yields code "HTTP_503" and the response's own request
            // id.
            throw ApiException(
                code = error?.error?.code ?: "HTTP_${rawResponse.code}",
                message = error?.error?.message ?: "服务器返回异常结果",
                statusCode = rawResponse.code,
                requestId = error?.requestId ?: rawResponse.requestId,
                openTaskCount = error?.error?.details?.openTaskCount,
                paymentMethod = error?.error?.details?.paymentMethod,
                requiredAmount = error?.error?.details?.requiredAmount,
                availableAmount = error?.error?.details?.availableAmount,
                retryAfterMillis = rawResponse.retryAfterMillis
            )
        }
        return try {
            transport.json.decodeFromString<ApiEnvelope<CurrentUserTaskPayload>>(rawResponse.body).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: ApiException) {
        // The lock endpoint's own busy or lost answer does not reject the window token.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
        throw exception
    } catch (exception: IOException) {
        // Throws if the coroutine was cancelled, so cancellation propagates instead of being
        // wrapped as a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(imageToken)
    }
}
