/*
 * Runs one login-password API call as a suspending function object. It adds the bearer token,
 * payment-window binding and device context, and sets fixed headers. Protected writes are refused
 * while offline. The request runs through online recovery or a buffered call with read retry. A
 * success body is decoded into AuthPayload. Failures become ApiException, ApiResponseException or
 * ApiNetworkException, and image-transfer progress is always closed afterwards.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

class LoginPasswordPostLambda(
    private val protectedRequest: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) : suspend (CoroutineScope) -> AuthPayload {
    override suspend fun invoke(scope: CoroutineScope): AuthPayload {
        // The identity is computed only for protected requests, from a temporary build, and is
        // handed back to the cancellation boundary if the server rejects the call.
        val identity = if (protectedRequest) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (protectedRequest) {
            // A missing token throws a 401 here, before the try block, so the catch handlers below
            // never see it.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
        // All five conditions must hold to block the call. For example, a protected path ending in
        // "/resolve" still goes out while offline.
        if (protectedRequest &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        val transferStarted = transferStage?.let { ImageTransferProgress.begin(it) }
        try {
            // The recovery path is used only when the request is protected and recovery is
            // configured. Any null along this chain falls back to executeBufferedWithReadRetry.
            val response = protectedRequest.let { protected ->
                transport.onlineRecovery?.takeIf { protected }?.executeHttp(
                    request,
                    LoginPasswordDecodeLambda(transport),
                    LoginPasswordExecuteLambda(transport),
                )
            } ?: transport.executeBufferedWithReadRetry(request)
            if (response.isSuccessful) {
                // A malformed success body is wrapped in ApiResponseException, which the later
                // catch rethrows unchanged.
                return try { transport.json.decodeFromString(ApiEnvelope.serializer(AuthPayload.serializer()), response.body).data } catch (exception: SerializationException) { throw ApiResponseException(exception) }
            } else {
                // Parsing the error body is best effort. If it fails, a 503 response gets the code
                // "HTTP_503" and the response's own request id.
                val error = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
                throw ApiException(
                    code = error?.error?.code ?: "HTTP_${response.code}",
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
        } catch (exception: ApiException) {
            // The busy and lost interlock codes reject the payment-window token, except on the
            // lock endpoint itself.
            if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
            if (protectedRequest) transport.cancellationBoundary?.rejected(identity, exception)
            throw exception
        } catch (exception: ApiResponseException) {
            throw exception
        } catch (exception: IOException) {
            // If the scope was cancelled, this throws cancellation instead of reporting a network
            // failure.
            scope.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            // This runs on every exit. transferStarted is null when the path has no transfer
            // stage.
            ImageTransferProgress.end(transferStarted)
        }
    }
}
