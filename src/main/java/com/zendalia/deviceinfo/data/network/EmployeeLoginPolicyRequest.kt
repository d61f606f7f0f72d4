/*
 * Runs one employee-login-policy HTTP call and returns its decoded payload or throws a typed API
 * exception. For protected calls, invoke registers the path with the cancellation boundary, then
 * adds the bearer token and payment-interlock headers. Device context and fixed headers follow,
 * and protected writes are refused while offline. The call goes through online recovery or the
 * buffered read-retry path, and image-transfer progress is ended either way.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class EmployeeLoginPolicyRequest(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(): EmployeeLoginPolicyPayload = coroutineScope {
        // Stays null when the call is unprotected or no boundary exists; rejected() later receives
        // this same value.
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            transport.cancellationBoundary?.let { boundary ->
                val endpoint = builder.build().url.encodedPath
                cancellationIdentity = boundary.beforeRequest(endpoint)
            }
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
        // Only protected non-read calls with online recovery are blocked offline; paths ending in
        // /resolve still go through.
        if (isProtected && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
        // With no stage the token is null, and the finally block still passes it to end().
        val imageToken = imageStage?.let(ImageTransferProgress::begin)
        try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request = request,
                    parser = EmployeeLoginPolicyBodyHandler(transport),
                    retry = EmployeeLoginPolicyRetryHandler(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // A body that isn't an error envelope falls back to defaults, e.g. status 503
                // gives code HTTP_503.
                val envelope = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                throw ApiException(
                    code = envelope?.error?.code ?: "HTTP_${response.code}",
                    message = envelope?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = envelope?.requestId ?: response.requestId,
                    openTaskCount = envelope?.error?.details?.openTaskCount,
                    paymentMethod = envelope?.error?.details?.paymentMethod,
                    requiredAmount = envelope?.error?.details?.requiredAmount,
                    availableAmount = envelope?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            try {
                transport.json.decodeFromString<ApiEnvelope<EmployeeLoginPolicyPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws cancellation instead of reporting a
            // network failure.
            ensureActive()
            throw ApiNetworkException(error)
        } catch (error: ApiException) {
            // Interlock busy or lost clears the payment window token, except on the lock-acquiring
            // path itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            }
            throw error
        } finally {
            ImageTransferProgress.end(imageToken)
        }
    }
}
