/*
 * Sends one employee attendance request and returns the decoded employee state payload. Protected
 * calls first register with the cancellation boundary and attach a bearer token, interlock headers
 * and the payment window token. Every call then gets device context and fixed headers. The request
 * runs through online recovery when it exists and through buffered read-retry otherwise. Failures
 * leave as ApiException, ApiResponseException or ApiNetworkException, and the image transfer
 * progress is ended on every path.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.setStoreEmployeeAttendanceRequest(
    protectedCall: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreJobEmployeeStatePayload {
    // The identity is taken from the path before any headers are added, so the later rejected()
    // call refers to this request. It is null for unprotected calls.
    val identity = if (protectedCall) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protectedCall) {
        // A missing token fails with a 401-coded exception before any network work or progress
        // tracking starts.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    val request = builder.build()
    // Protected write calls are refused while offline only when online recovery is configured.
    // Business reads and paths ending in /resolve still go out.
    if (
        protectedCall &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // transfer is null when the path has no image stage; end() in the finally block receives it
    // either way.
    val transfer = transferStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (protectedCall && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StoreJobEmployeeStatePayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // A body that is not a valid error envelope is ignored, so fallbacks apply: a 503 with
            // a plain-text body gives code HTTP_503 and the response's own request id.
            val envelope = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
            throw ApiException(
                envelope?.error?.code ?: "HTTP_${response.code}",
                envelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                envelope?.requestId ?: response.requestId,
                envelope?.error?.details?.openTaskCount,
                envelope?.error?.details?.paymentMethod,
                envelope?.error?.details?.requiredAmount,
                envelope?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        }
        // Only a malformed success body becomes ApiResponseException, which the handler below
        // passes through unchanged.
        return try {
            transport.json.decodeFromString<ApiEnvelope<StoreJobEmployeeStatePayload>>(response.body).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // Interlock busy or lost errors reject the payment window token, except when the failing
        // call is the lock request itself.
        if (
            exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            request.url.encodedPath.endsWith("/purchase-payment-lock") == false
        ) {
            PaymentWindowToken.reject()
        }
        if (protectedCall) {
            transport.cancellationBoundary?.rejected(identity, exception)
        }
        throw exception
    } catch (exception: ApiResponseException) {
        // Response errors pass through without being wrapped as network failures.
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead, so the IOException is
        // not reported as a network failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(transfer)
    }
}
