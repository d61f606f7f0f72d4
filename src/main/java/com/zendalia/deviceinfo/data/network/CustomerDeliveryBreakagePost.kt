/*
 * Sends a prepared request and returns the CustomerDeliveryWorkItemPayload decoded from the API
 * envelope. For protected calls it first registers with the cancellation boundary, adds the bearer
 * token and interlock headers, and can refuse writes while offline. Those calls then go through
 * online recovery, which is given a retry that re-runs the buffered read-retry path. Failures come
 * out as ApiException carrying the server's error details, ApiResponseException for bodies that
 * cannot be decoded, or ApiNetworkException for I/O errors. Image transfer progress is ended on
 * every exit.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Request
import java.io.IOException

internal class CustomerDeliveryBreakagePost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun execute(): CustomerDeliveryWorkItemPayload {
        // This is captured before any header work so that a later rejection is reported against
        // the same identity. It stays null for unprotected calls or when no boundary is
        // configured.
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            // This build is used only to read the path; the final request is built again after all
            // headers are added.
            cancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        }
        if (isProtected) {
            // Without a stored token the call stops with a 401 before anything is sent.
            val token = transport.tokenStore.load()
                ?: throw ApiException(
                    code = "UNAUTHORIZED",
                    message = "请先登录",
                    statusCode = 401,
                    requestId = null,
                )
            builder.header("Authorization", "Bearer $token")
                .header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Offline blocking applies only to protected, non-read requests when online recovery is
        // configured. Paths ending in /resolve still go through.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !request.method.isBusinessReadRequest(request.url.encodedPath) &&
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
        // stage returns null for paths with no image stage, so begin is skipped and end later
        // receives null.
        val imageTransfer = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        return try {
            val recovery = transport.onlineRecovery
            val response = if (isProtected && recovery != null) {
                recovery.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<CustomerDeliveryWorkItemPayload>()),
                    ReadRetryExecutor(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                try {
                    // Only data is taken from the envelope. A decode failure becomes
                    // ApiResponseException, which the catch below rethrows unchanged.
                    transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(response.body).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            } else {
                // An error body that cannot be parsed gives null. The code then falls back to a
                // value such as "HTTP_503", and requestId falls back to the response's own.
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
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
        } catch (error: ApiException) {
            // Interlock busy or lost errors clear the payment window token, except on the lock
            // endpoint itself.
            if (
                error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            // Malformed responses are passed on as they are, not reported as network failures.
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws the cancellation, so a cancelled call is
            // not reported as a network failure.
            currentCoroutineContext().ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // This runs on every exit path, including thrown errors.
            ImageTransferProgress.end(imageTransfer)
        }
    }
}
