/*
 * Sends one prepared request and decodes a CustomerPurchaseTaskPayload from its JSON envelope.
 * Protected calls first notify the cancellation boundary, then get a bearer session and a
 * payment-window binding, and are refused while offline when online recovery is configured. They
 * are sent through online recovery; all other calls use buffered read retry. Failures surface as
 * ApiException carrying the server's error details, ApiResponseException for malformed bodies, or
 * ApiNetworkException for I/O errors, and any image transfer progress is ended either way.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class CustomerPurchaseTaskPost(
    private val protectedCall: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun execute(scope: CoroutineScope): CustomerPurchaseTaskPayload {
        // The identity is taken before auth headers are added and is later passed to rejected() if
        // an ApiException ends the call.
        val identity = if (protectedCall) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (protectedCall) {
            // This throw happens before the try block, so a missing session never reaches
            // cancellationBoundary.rejected and starts no progress tracking.
            val session = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $session")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Only protected calls with online recovery are blocked, and business reads and paths
        // ending in /resolve are exempt. For example, a protected write while offline throws 409
        // here, but the same request to a path ending in /resolve continues.
        if (
            protectedCall &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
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
        // A token is created only when the path maps to a stage. The finally block ends whatever
        // token exists, including null.
        val progressToken = progressStage?.let { ImageTransferProgress.begin(it) }
        try {
            val response = if (protectedCall && transport.onlineRecovery != null) {
                // The decoder lambda lets recovery check a body as this payload type, and the
                // second lambda hands rejected responses to the transport for recovery.
                transport.onlineRecovery!!.executeHttp(
                    request,
                    { body ->
                        transport.json.decodeFromString<ApiEnvelope<CustomerPurchaseTaskPayload>>(body).data
                    },
                    ReadRetryExecutor(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // For a non-JSON 500 body, the parse yields null, so the code becomes HTTP_500 and
                // the request id comes from the response.
                val apiError = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                throw ApiException(
                    code = apiError?.error?.code ?: "HTTP_${response.code}",
                    message = apiError?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = apiError?.requestId ?: response.requestId,
                    openTaskCount = apiError?.error?.details?.openTaskCount,
                    paymentMethod = apiError?.error?.details?.paymentMethod,
                    requiredAmount = apiError?.error?.details?.requiredAmount,
                    availableAmount = apiError?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            return try {
                transport.json.decodeFromString<ApiEnvelope<CustomerPurchaseTaskPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // Interlock busy or lost errors drop the payment window token, except on the lock
            // endpoint itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (protectedCall) transport.cancellationBoundary?.rejected(identity, error)
            throw error
        } catch (error: ApiResponseException) {
            // Malformed responses propagate unchanged instead of being reported as network failures.
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws the cancellation instead of reporting a
            // network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progressToken)
        }
    }
}
