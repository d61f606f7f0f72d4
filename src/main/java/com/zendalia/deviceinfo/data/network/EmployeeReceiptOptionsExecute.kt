/*
 * Performs one HTTP call that returns EmployeeReceiptOptions. Protected calls first pass a
 * cancellation boundary and get a bearer token and interlock headers; they then go through online
 * recovery when it is configured. All other calls use a buffered call with read retries. Failures
 * surface as ApiException (built from the error envelope), ApiResponseException (for an unreadable
 * success body) or ApiNetworkException (for I/O errors). Image transfer progress is ended on every
 * exit path.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.employeeReceiptOptionsExecute(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): EmployeeReceiptOptions {
    val underlyingIdentity = if (isProtected) {
        // This runs before the token and headers are added, and its result is passed back to
        // rejected() if the call fails with an ApiException.
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
    // When offline, protected non-read requests are refused locally, except for paths ending in
    // /resolve. This check applies only when online recovery is configured.
    if (isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageToken = imageStage?.let(ImageTransferProgress::begin)
    return try {
        val response = when {
            isProtected && transport.onlineRecovery != null ->
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<EmployeeReceiptOptions>()),
                    ReadRetryExecutor(transport)
                )
            else -> transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // A body that is not an error envelope falls back to code HTTP_<status>, such as
            // HTTP_503, and to the response's own request id.
            val error = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
            throw ApiException(
                code = error?.error?.code ?: "HTTP_${response.code}",
                message = error?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = error?.requestId ?: response.requestId,
                openTaskCount = error?.error?.details?.openTaskCount,
                paymentMethod = error?.error?.details?.paymentMethod,
                requiredAmount = error?.error?.details?.requiredAmount,
                availableAmount = error?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis
            )
        }
        try {
            transport.json.decodeFromString<ApiEnvelope<EmployeeReceiptOptions>>(response.body)
                .data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // An interlock busy or lost error drops the payment window token, except when it comes
        // from the lock request itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(underlyingIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // A cancelled scope surfaces as cancellation rather than a network failure
        this.coroutineContext.ensureActive()
        // Other IOExceptions are wrapped, so callers see a single network error type.
        throw ApiNetworkException(error)
    } finally {
        // This runs on success and on every failure; imageToken is null when the path has no image
        // stage.
        ImageTransferProgress.end(imageToken)
    }
}
