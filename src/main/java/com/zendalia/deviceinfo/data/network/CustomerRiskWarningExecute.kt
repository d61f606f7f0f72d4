/*
 * Sends one prepared HTTP request for a customer risk warning and returns the decoded payload.
 * Authenticated calls get a cancellation-boundary identity, a bearer token and interlock headers,
 * and run through online recovery when it is configured. Other calls go straight to the
 * transport's buffered read-retry. Failures leave as ApiException for server errors,
 * ApiResponseException for an undecodable success body, or ApiNetworkException for I/O errors.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

private suspend fun CoroutineScope.execute(
    authenticated: Boolean,
    transport: EggApiTransport,
    requestBuilder: Request.Builder,
): CustomerRiskWarningPayload {
    // Taken before any header is added, so the boundary sees only the path; it is kept so the
    // ApiException handler can report a rejection against it.
    var identity =
        if (authenticated) transport.cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath) else null
    if (authenticated) {
        val accessToken =
            transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        requestBuilder.header("Authorization", "Bearer $accessToken")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    attachSupportDeviceContext(requestBuilder, transport.deviceContextProvider)
    val request =
        requestBuilder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
    // The offline guard applies only to authenticated calls with online recovery configured;
    // business reads and paths ending in /resolve still pass while offline.
    if (
        authenticated &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    // Only paths that ImageTransferProgress maps to a stage start progress tracking; for all other
    // paths imageMark stays null.
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageMark = imageStage?.let(ImageTransferProgress::begin)
    try {
        try {
            val response =
                if (authenticated && transport.onlineRecovery != null) {
                    transport.onlineRecovery!!.executeHttp(
                        request,
                        CustomerRiskWarningRecoveryHandler(transport),
                        { transport.executeBufferedWithReadRetry(it) },
                    )
                } else {
                    transport.executeBufferedWithReadRetry(request)
                }
            if (!response.isSuccessful) {
                val error = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
                // Without a decodable error envelope, a 503 response becomes code HTTP_503 with
                // the generic message.
                val errorCode = error?.error?.code ?: "HTTP_${response.code}"
                throw ApiException(
                    code = errorCode,
                    message = error?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = error?.requestId ?: response.requestId,
                    openTaskCount = error?.error?.details?.openTaskCount,
                    paymentMethod = error?.error?.details?.paymentMethod,
                    requiredAmount = error?.error?.details?.requiredAmount,
                    availableAmount = error?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            return try {
                transport.json.decodeFromString<ApiEnvelope<CustomerRiskWarningPayload>>(response.body).data
            } catch (decodeError: SerializationException) {
                throw ApiResponseException(decodeError)
            }
        } catch (error: ApiException) {
            // Interlock busy or lost errors reject the payment window token, except when the
            // failing call is the lock request itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (authenticated) transport.cancellationBoundary?.rejected(identity, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // Throws CancellationException if the coroutine was cancelled, so a cancellation is
            // not reported as a network failure.
            coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        }
    } finally {
        // Runs on every exit path, so progress started by begin is always closed.
        ImageTransferProgress.end(imageMark)
    }
}

// Checks that a response body decodes as a customer risk warning envelope.
private class CustomerRiskWarningRecoveryHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<CustomerRiskWarningPayload>>(body).data
    }
}
