/*
 * Requests an upload authorization and decodes a FileUploadAuthorizationPayload from the JSON
 * envelope. Protected calls record a cancellation identity, add bearer-token and payment-interlock
 * headers, and refuse offline business writes. They are sent through online recovery when it is
 * configured; otherwise the request goes straight to buffered execution with read retry. Error
 * responses become ApiException, built from the error envelope or the HTTP status. Failures notify
 * the cancellation boundary and may reject the payment window token, and image progress is always
 * ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend inline fun CoroutineScope.postPaymentQRUpload(
    transport: EggApiTransport,
    protected: Boolean,
    builder: Request.Builder
):FileUploadAuthorizationPayload {
    // This stays null when the call is unprotected or there is no cancellation boundary, and
    // rejected() then receives null.
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (protected) {
        transport.cancellationBoundary?.let {
            // This early build only reads the path, so headers added later do not change it.
            cancellationIdentity = it.beforeRequest(builder.build().url.encodedPath)
        }
    }
    if (protected) {
        // A missing token fails with status 401 before any network I/O happens.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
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
    // Only protected non-read requests are blocked while offline, and paths ending in /resolve
    // still go through.
    if (
        protected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
    // progressId is null when the path has no transfer stage, and end() in finally receives it
    // either way.
    val progressId = progressStage?.let(ImageTransferProgress::begin)
    return try {
        val recovery = transport.onlineRecovery
        val response = if (protected && recovery != null) {
            // Recovery runs each attempt it makes through the same buffered read-retry path.
            recovery.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<FileUploadAuthorizationPayload>())) { attempt ->
                transport.executeBufferedWithReadRetry(attempt)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(FileUploadAuthorizationPayload.serializer()),
                    response.body
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } else {
            // An unparseable error body gives null, so the code falls back to "HTTP_" plus the
            // status, for example HTTP_502.
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
    } catch (error: ApiException) {
        // An interlock busy or lost error rejects the window token, except on the lock endpoint
        // itself.
        if (
            error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        if (protected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws CancellationException, so cancellation wins
        // over wrapping the I/O error.
        ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressId)
    }
}
