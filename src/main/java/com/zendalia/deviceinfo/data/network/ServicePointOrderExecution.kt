/*
 * Builds, sends and decodes one ServicePointOrder request, adding to the Request.Builder it is
 * given. Protected requests first register an attempt with the cancellation boundary and get
 * bearer and interlock headers. They may also be refused while offline. Every request gets device
 * context and no-store headers. Protected requests with online recovery go through
 * recovery.executeHttp, and all others go straight to buffered read-retry. Non-success replies
 * become ApiException with parsed details, and IO failures become ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

class ServicePointOrderExecution(
    private val protectedRequest: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) : suspend (CoroutineScope) -> ServicePointOrder {
    override suspend fun invoke(scope: CoroutineScope): ServicePointOrder {
        // This stays null unless the request is protected and a boundary exists, and it is handed
        // back to rejected() when an ApiException occurs.
        var cancellationAttempt: CancellationNetworkIdentity? = null
        if (protectedRequest) {
            // Building here only reads the path, because the same builder receives more headers
            // and is built again for the final request.
            cancellationAttempt = transport.cancellationBoundary?.beforeRequest(
                builder.build().url.encodedPath,
            )
        }
        if (protectedRequest) {
            // A missing token fails with status 401 before any header is set or any network call
            // is made.
            val authToken: String = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
            builder.header("Authorization", "Bearer $authToken")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        com.zendalia.deviceinfo.data.network.attachSupportDeviceContext(
            builder = builder,
            provider = transport.deviceContextProvider,
        )
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        val recovery = transport.onlineRecovery
        // The offline gate applies only to protected, recovery-backed requests that are not
        // business reads. For example, when offline, a path ending in /resolve still proceeds,
        // while other such paths throw 409.
        if (
            protectedRequest &&
            recovery != null &&
            !isBusinessReadRequest(
                method = request.method,
                path = request.url.encodedPath,
            ) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                code = "ONLINE_NETWORK_REQUIRED",
                message = "网络不可用，暂时不能提交业务",
                statusCode = 409,
            )
        }
        // stage() may return null, so imageTransferStage can be null, and end() receives it in
        // either case.
        val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
        val imageTransferStage = imageStage?.let(ImageTransferProgress::begin)
        return try {
            val response = if (protectedRequest && recovery != null) {
                recovery.executeHttp(
                    request,
                    ServicePointOrderDecoder(transport),
                    BufferedReadRetry(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                try {
                    // A success body that fails to decode becomes ApiResponseException, which the
                    // catch below rethrows unchanged.
                    transport.json.decodeFromString<ApiEnvelope<ServicePointOrder>>(response.body).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            } else {
                // If the error body cannot be parsed, this gives null, so the code falls back to
                // HTTP_ plus the status (for example HTTP_502) and the requestId falls back to
                // response.requestId.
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
            // This also catches the ApiException built above. Interlock busy or lost rejects the
            // payment window token, except on the purchase-payment-lock path itself.
            if (
                error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protectedRequest) {
                transport.cancellationBoundary?.rejected(cancellationAttempt, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws CancellationException instead of
            // wrapping the IOException.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // This runs after success and after every failure, so a stage that was begun is always
            // ended.
            ImageTransferProgress.end(imageTransferStage)
        }
    }
}
