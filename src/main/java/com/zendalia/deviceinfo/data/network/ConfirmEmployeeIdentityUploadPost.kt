/*
 * Sends one employee-identity upload confirmation and returns the decoded employee state, or
 * throws a typed API error. For protected requests it first registers the path with the
 * cancellation boundary, then adds the bearer token and payment-window binding. It also refuses to
 * send while offline unless the path is a business read or ends in /resolve. Image-transfer
 * progress opened for the path is always closed in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/** 发送员工身份上传确认请求，并解析返回的员工状态数据。 */
suspend fun EggApiTransport.postConfirmEmployeeIdentityUpload(
    protectedRequest: Boolean,
    request: Request.Builder,
): StoreJobEmployeeStatePayload {
    val cancellationIdentity = if (protectedRequest) {
        // The boundary sees the path before any auth headers are added, and the identity it
        // returns is handed back if the request is rejected.
        cancellationBoundary?.beforeRequest(request.build().url.encodedPath)
    } else {
        null
    }
    if (protectedRequest) {
        val token = tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        request.header("Authorization", "Bearer $token")
        request.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(request)
    }
    attachSupportDeviceContext(request, deviceContextProvider)
    request.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    // Built once, so the offline check, the send and the error handling all read the same URL and
    // method.
    val requestToSend = request.build()
    if (protectedRequest && onlineRecovery != null) {
        val recoveryExempt = isBusinessReadRequest(requestToSend.method, requestToSend.url.encodedPath) ||
            requestToSend.url.encodedPath.endsWith("/resolve")
        if (!recoveryExempt && !OnlineNetworkState.available.value) {
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                409,
                null,
            )
        }
    }
    val transferStage = ImageTransferProgress.stage(requestToSend.url.encodedPath)
    val transferToken = transferStage?.let { ImageTransferProgress.begin(it) }
    return try {
        val response = if (protectedRequest && onlineRecovery != null) {
            // The recovery layer wraps the buffered send, and the callback records the request key
            // so the request can be remembered for recovery.
            onlineRecovery!!.executeHttp(
                requestToSend,
                ApiEnvelopeDecoder(this@postConfirmEmployeeIdentityUpload, typeOf<StoreJobEmployeeStatePayload>()),
            ) { executeBufferedWithReadRetry(it) }
        } else {
            executeBufferedWithReadRetry(requestToSend)
        }
        if (response.isSuccessful) {
            try {
                json.decodeFromString(
                    ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
                    response.body,
                ).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } else {
            // A body that is not an error envelope gives null, so the fallbacks are used, for
            // example code HTTP_502 with the generic message for a 502 reply.
            val errorEnvelope = runCatching {
                json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                errorEnvelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                errorEnvelope?.requestId ?: response.requestId,
                errorEnvelope?.error?.details?.openTaskCount,
                errorEnvelope?.error?.details?.paymentMethod,
                errorEnvelope?.error?.details?.requiredAmount,
                errorEnvelope?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        }
    } catch (exception: ApiResponseException) {
        // Caught first so a decode failure is rethrown unchanged and never handled by the
        // IOException or ApiException branches below.
        throw exception
    } catch (exception: IOException) {
        // Throws if the coroutine was cancelled, so a cancellation is not reported as a network
        // failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } catch (exception: ApiException) {
        // A busy or lost interlock clears the payment-window token, except on the lock endpoint
        // itself.
        if (
            exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !requestToSend.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protectedRequest) {
            // Only protected requests report back, using the identity taken at the start, which
            // may be null.
            cancellationBoundary?.rejected(cancellationIdentity, exception)
        }
        throw exception
    } finally {
        // The token is null when the path has no transfer stage.
        ImageTransferProgress.end(transferToken)
    }
}
