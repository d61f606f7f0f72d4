/*
 * Sends one customer-task preflight request and returns the decoded payload, or throws a typed
 * API, response or network exception. Protected calls first register with the cancellation
 * boundary, then require a stored token, add bearer and interlock headers, bind the payment window
 * token, and go through online recovery when it is configured; other calls use the buffered
 * transport with read retry. Image-transfer progress is begun before sending and always ended in
 * the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

suspend fun customerTaskPreflightPost(
    isProtected: Boolean,
    transport: EggApiTransport,
    requestBuilder: Request.Builder,
): CustomerTaskPreflightPayload {
    // The boundary is told about the call before any headers are added, using the path from a
    // throwaway build, and the identity it returns is passed back to it on rejection.
    val cancellationIdentity =
        if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath)
        } else {
            null
        }
    if (isProtected) {
        // A missing token fails before any network work or progress tracking starts.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        requestBuilder
            .header("Authorization", "Bearer $token")
            .header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    attachSupportDeviceContext(requestBuilder, transport.deviceContextProvider)
    val request =
        requestBuilder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
    // Offline blocking applies only to protected non-read calls with recovery configured, and
    // paths ending in "/resolve" still go through.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // The token is null when the path has no transfer stage, and end then receives null.
    val token = if (transferStage != null) ImageTransferProgress.begin(transferStage) else null
    try {
        val response =
            if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<CustomerTaskPreflightPayload>()),
                    ReadRetryExecutor(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
        if (response.isSuccessful) {
            return try {
                transport.json.decodeFromString<ApiEnvelope<CustomerTaskPreflightPayload>>(response.body).data
            } catch (cause: SerializationException) {
                throw ApiResponseException(cause)
            }
        }
        // An unparseable error body falls back to the HTTP status, so a 503 with an HTML body
        // becomes code "HTTP_503".
        val error = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
        }.getOrNull()
        throw ApiException(
            error?.error?.code ?: "HTTP_${response.code}",
            error?.error?.message ?: "服务器返回异常结果",
            response.code,
            error?.requestId ?: response.requestId,
            error?.error?.details?.openTaskCount,
            error?.error?.details?.paymentMethod,
            error?.error?.details?.requiredAmount,
            error?.error?.details?.availableAmount,
            response.retryAfterMillis,
        )
    } catch (cause: ApiException) {
        // Interlock failures reject the payment window token, except on the purchase-payment-lock
        // endpoint itself.
        if (cause.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, cause)
        }
        throw cause
    } catch (cause: ApiResponseException) {
        throw cause
    } catch (cause: IOException) {
        // A cancelled coroutine surfaces as cancellation, not as a network failure.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(cause)
    } finally {
        ImageTransferProgress.end(token)
    }
}
