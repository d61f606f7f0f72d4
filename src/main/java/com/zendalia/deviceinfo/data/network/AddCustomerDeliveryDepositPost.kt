/*
 * Sends one prepared request for a customer delivery deposit and returns the decoded work item
 * payload. A protected call first takes a cancellation-boundary identity, then needs a stored
 * token and adds the auth and interlock headers. If online recovery is configured it routes the
 * request through it; otherwise the request goes straight to buffered execution with read retry. A
 * non-success response becomes an ApiException with the server's error details, a malformed body
 * an ApiResponseException, and an I/O failure an ApiNetworkException. Any image transfer begun for
 * the path is ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState

import java.io.IOException

import kotlin.collections.setOf
import kotlin.text.endsWith

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

import okhttp3.Request

internal class AddCustomerDeliveryDepositPost(
    private val protected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): CustomerDeliveryWorkItemPayload {
        // The identity is taken from the builder's path before any headers are added. It is null
        // when unprotected and is handed back to rejected() only on an ApiException.
        val identity = if (protected) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (protected) {
            val token = transport.tokenStore.load()
                ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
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
        // Offline guard: only protected writes with recovery present are blocked. Reads matched by
        // isBusinessReadRequest and paths ending in "/resolve" still go out when the network is
        // unavailable.
        if (
            protected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                code = "ONLINE_NETWORK_REQUIRED",
                message = "网络不可用，暂时不能提交业务",
                statusCode = 409,
                requestId = null
            )
        }
        // When there is no stage, transferId stays null, and end(null) still runs in finally.
        val stage = ImageTransferProgress.stage(request.url.encodedPath)
        val transferId = stage?.let { ImageTransferProgress.begin(it) }
        return try {
            val recovery = transport.onlineRecovery
            // Recovery gets a body decoder and a fallback executor instead of the request being
            // sent here directly.
            val response = if (protected && recovery != null) recovery.executeHttp(
                request,
                { body ->
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(CustomerDeliveryWorkItemPayload.serializer()),
                        body
                    ).data
                },
                { req -> transport.executeBufferedWithReadRetry(req) }
            )
            else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // runCatching lets an unparsable error body fall back to defaults, so a bare 503
                // gives code "HTTP_503" and the response's own requestId.
                val parsedError = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                throw ApiException(
                    statusCode = response.code,
                    code = parsedError?.error?.code ?: "HTTP_${response.code}",
                    message = parsedError?.error?.message ?: "服务器返回异常结果",
                    requestId = parsedError?.requestId ?: response.requestId,
                    openTaskCount = parsedError?.error?.details?.openTaskCount,
                    paymentMethod = parsedError?.error?.details?.paymentMethod,
                    requiredAmount = parsedError?.error?.details?.requiredAmount,
                    availableAmount = parsedError?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(CustomerDeliveryWorkItemPayload.serializer()),
                    response.body
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // An interlock that is busy or lost clears the payment window token. A failure on the
            // lock endpoint itself does not.
            if (
                error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protected) transport.cancellationBoundary?.rejected(identity, error)
            throw error
        } catch (error: ApiResponseException) {
            // Passed on unchanged, not wrapped as a network failure below
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled this throws CancellationException, so a cancelled call is
            // not reported as a network failure.
            scope.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(transferId)
        }
    }

}
