/*
 * Sends one customer purchase remark request and returns its decoded task payload. Protected
 * requests first get a cancellation identity, bearer token and payment-window binding, and are
 * refused when offline unless they are reads or end in "/resolve". The request then goes through
 * online recovery if configured, otherwise through a buffered read-retry call. Failures are mapped
 * to ApiException, ApiResponseException or ApiNetworkException, and transfer progress is always
 * ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.postCustomerPurchaseRemark(
    protectedRequest: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): CustomerPurchaseTaskPayload {
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (protectedRequest) {
        // Built only to read the path; the identity is handed back to rejected if an ApiException
        // follows.
        cancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (protectedRequest) {
        // Thrown before the try, so a missing token never reaches the cancellation boundary or
        // payment-window rejection.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    val request = builder.build()
    // For example, an offline POST to a remark path with recovery configured fails here with 409
    // and is never sent.
    if (protectedRequest &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // begin runs only when stage returns a non-null value for this path.
    val transferProgressId = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    return try {
        val buffered = if (protectedRequest && transport.onlineRecovery != null) {
            // The result is cast to BufferedApiResponse, so status and body handling below is
            // shared with the non-recovery branch.
            transport.onlineRecovery!!.executeHttp(
                request,
                { body -> transport.json.decodeFromString(ApiEnvelope.serializer(CustomerPurchaseTaskPayload.serializer()), body).data },
                ReadRetryExecutor(transport)
            ) as BufferedApiResponse
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!buffered.isSuccessful) {
            // A non-JSON error body is ignored; a 503 with plain text yields code "HTTP_503" and
            // the generic message.
            val envelope = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), buffered.body) }.getOrNull()
            val detail = envelope?.error
            throw ApiException(
                code = detail?.code ?: "HTTP_${buffered.code}",
                message = detail?.message ?: "服务器返回异常结果",
                statusCode = buffered.code,
                requestId = envelope?.requestId ?: buffered.requestId,
                openTaskCount = detail?.details?.openTaskCount,
                paymentMethod = detail?.details?.paymentMethod,
                requiredAmount = detail?.details?.requiredAmount,
                availableAmount = detail?.details?.availableAmount,
                retryAfterMillis = buffered.retryAfterMillis
            )
        }
        try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(CustomerPurchaseTaskPayload.serializer()),
                buffered.body
            ).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiResponseException) {
        // Passes through unchanged, skipping payment-window and cancellation handling.
        throw error
    } catch (error: IOException) {
        // Rethrows cancellation if the scope was cancelled, so it is not reported as a network
        // failure.
        ensureActive()
        throw ApiNetworkException(error)
    } catch (error: ApiException) {
        // A busy or lost payment interlock invalidates the bound payment window, except on the lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protectedRequest) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } finally {
        // Runs on success and on every failure path.
        ImageTransferProgress.end(transferProgressId)
    }
}
