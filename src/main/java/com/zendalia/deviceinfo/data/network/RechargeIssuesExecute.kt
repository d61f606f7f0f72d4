/*
 * Fetches a list of recharge issues through EggApiTransport and returns the decoded payload list.
 * Protected calls register with the cancellation boundary, add bearer-token and payment-interlock
 * headers, are refused while offline when online recovery is configured, and run through that
 * recovery. Other calls run as a buffered request with read retry. Failures are mapped:
 * non-success status to ApiException, unparseable body to ApiResponseException, IOException to
 * ApiNetworkException. Any image-transfer progress session is always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.rechargeIssuesExecute(
    protectedCall: Boolean,
    builder: Request.Builder,
): List<RechargeIssuePayload> {
    // The identity is taken before anything can fail so the catch below can pass it to rejected;
    // unprotected calls keep null.
    val cancellationIdentity = if (protectedCall) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protectedCall) {
        // A missing token throws a 401 before the try block, so cancellationBoundary.rejected is
        // not called for it.
        val accessToken = tokenStore.load()
            ?: throw ApiException(
                code = "UNAUTHORIZED",
                message = "请先登录",
                statusCode = 401,
                requestId = null,
            )
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Only protected, non-read requests are blocked offline; paths ending in /resolve still go
    // through.
    if (protectedCall && onlineRecovery != null && !request.method.isBusinessReadRequest(request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null,
        )
    }
    val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
    val progressSession = progressStage?.let(ImageTransferProgress::begin)
    return try {
        val response = if (protectedCall && onlineRecovery != null) {
            // Recovery gets a body validator and a retry executor, both using the same buffered
            // read-retry path.
            onlineRecovery!!.executeHttp(
                request,
                { body ->
                    // Checks that a recovered response body still parses as the expected envelope.
                    json.decodeFromString<ApiEnvelope<List<RechargeIssuePayload>>>(body).data
                },
                { retryRequest ->
                    executeBufferedWithReadRetry(retryRequest)
                },
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        with(json) {
            if (!response.isSuccessful) {
                // An error body that does not parse falls back to status-based values, e.g. a 503
                // gives code "HTTP_503".
                val errorEnvelope = runCatching {
                    json.decodeFromString<ApiErrorEnvelope>(response.body)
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
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            try {
                json.decodeFromString<ApiEnvelope<List<RechargeIssuePayload>>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
    } catch (error: ApiException) {
        // A busy or lost interlock drops the payment window token, except on the lock endpoint
        // itself.
        if (error.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST",
            ) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protectedCall) cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Decode failures are rethrown unchanged, skipping the interlock and cancellation-boundary
        // handling.
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws CancellationException so cancellation is not
        // reported as a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressSession)
    }
}
