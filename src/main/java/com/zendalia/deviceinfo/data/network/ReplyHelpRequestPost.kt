/*
 * Sends one prepared help-request POST and returns the decoded detail payload. Authenticated calls
 * first register with the cancellation boundary, then get a bearer token and a payment-window
 * binding; every call then gets device context and fixed headers. The request goes through online
 * recovery when it is configured, and otherwise through a buffered call with read retry. A
 * successful response is decoded from its envelope, and anything else becomes a typed exception.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * Executes the prepared request and decodes the help request detail from the response envelope.
 * Error responses are mapped to [ApiException].
 */
internal suspend fun EggApiTransport.replyHelpRequestPost(
    authenticated: Boolean,
    request: Request.Builder
): HelpRequestDetailPayload {
    var cancellationScope: CancellationNetworkIdentity? = null
    if (authenticated) {
        // The scope is taken from the bare path before headers are added, so the catch block can
        // report a rejection against the same scope.
        cancellationScope = cancellationBoundary?.beforeRequest(request.build().url.encodedPath)
    }
    if (authenticated) {
        // A missing token stops the call before any headers or network work, with a 401
        // ApiException thrown outside the try block.
        val bearer = tokenStore.load() ?: throw ApiException(
            code = "UNAUTHORIZED",
            message = "请先登录",
            statusCode = 401,
            requestId = null
        )
        request.header("Authorization", "Bearer $bearer")
        request.header("X-Payment-Interlock-Protocol", "1")
        // Binding happens only on authenticated calls, and the bound token is rejected below when
        // the server reports the interlock busy or lost.
        PaymentWindowToken.bind(request)
    }
    request.attachSupportDeviceContext(deviceContextProvider)
    val requestWithDeviceContext = request
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    val path = requestWithDeviceContext.url.encodedPath
    // Business writes need the network unless they only resolve a pending command.
    if (
        authenticated &&
        onlineRecovery != null &&
        !isBusinessReadRequest(requestWithDeviceContext.method, path) &&
        !OnlineNetworkState.available.value &&
        !path.endsWith("/resolve")
    ) {
        // This throws before progress tracking begins, so there is no progress token to end.
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null
        )
    }
    val stage = ImageTransferProgress.stage(path)
    // A null stage gives a null token, and the finally block still passes that token to end.
    val progressToken = stage?.let(ImageTransferProgress::begin)
    try {
        val bufferedResponse = if (authenticated && onlineRecovery != null) {
            // executeHttp receives the success decoder and a callback that recovers a pending
            // mutation by its key.
            onlineRecovery!!.executeHttp(
                requestWithDeviceContext,
                { json.decodeFromString<ApiEnvelope<HelpRequestDetailPayload>>(it).data },
                ReadRetryExecutor(this@replyHelpRequestPost)
            )
        } else {
            executeBufferedWithReadRetry(requestWithDeviceContext)
        }
        if (bufferedResponse.isSuccessful) {
            return try {
                // A body that does not fit the envelope schema becomes ApiResponseException rather
                // than a network failure.
                json.decodeFromString<ApiEnvelope<HelpRequestDetailPayload>>(bufferedResponse.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }

        // An unparsable error body gives null, so every field falls back; for example, a 503 with
        // a plain-text body yields code HTTP_503 and the response's own requestId.
        val errorEnvelope = runCatching {
            json.decodeFromString<ApiErrorEnvelope>(bufferedResponse.body)
        }.getOrNull()
        throw ApiException(
            code = errorEnvelope?.error?.code ?: "HTTP_${bufferedResponse.code}",
            message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
            statusCode = bufferedResponse.code,
            requestId = errorEnvelope?.requestId ?: bufferedResponse.requestId,
            openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
            paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
            requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
            availableAmount = errorEnvelope?.error?.details?.availableAmount,
            retryAfterMillis = bufferedResponse.retryAfterMillis
        )
    } catch (error: ApiException) {
        // The lock endpoint itself is exempt, so its own busy or lost result leaves the window
        // token in place.
        if (
            error.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST"
            ) && !path.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (authenticated) {
            cancellationBoundary?.rejected(cancellationScope, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        // Malformed responses are not reported as network failures.
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws its cancellation, so the cancellation is not
        // wrapped as ApiNetworkException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
