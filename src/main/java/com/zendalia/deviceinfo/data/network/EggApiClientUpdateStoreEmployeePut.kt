/*
 * Sends one prepared request that updates store employee state and returns the decoded
 * StoreJobEmployeeStatePayload, or throws an API, response or network exception. Protected calls
 * register with the cancellation boundary, add the bearer token and interlock headers, and may
 * refuse to send while offline. The request then goes through onlineRecovery when it is present,
 * or straight to the buffered retrying transport. Image transfer progress is begun before sending
 * and always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

class EggApiClientUpdateStoreEmployeePut(
    private val protectedCall: Boolean,
    private val transport: EggApiTransport,
    private val requestBuilder: Request.Builder
) {
    suspend fun execute(scope: CoroutineScope): StoreJobEmployeeStatePayload {
        // The identity is taken from a build of the builder before any header is added, and is
        // null when the call is unprotected or there is no boundary.
        val identity: CancellationNetworkIdentity? = if (protectedCall) {
            (transport.cancellationBoundary)?.beforeRequest(
                requestBuilder.build().url.encodedPath,
            )
        } else null
        if (protectedCall) {
            // A missing token throws a 401 ApiException before the request is built or sent.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            requestBuilder.header("Authorization", "Bearer $token")
            requestBuilder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(requestBuilder)
        }
        attachSupportDeviceContext(requestBuilder, transport.deviceContextProvider)
        val request = requestBuilder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Only protected, non-read requests with recovery configured are refused offline, and
        // paths ending in "/resolve" still pass; a protected write while offline throws 409.
        if (
            protectedCall &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
        // progressToken is null when the path has no stage, and end still receives it.
        val progressToken = progressStage?.let(ImageTransferProgress::begin)
        try {
            val response = when {
                protectedCall && transport.onlineRecovery != null -> {
                    // The first lambda lets recovery check that a body decodes, and the second
                    // does the actual send.
                    transport.onlineRecovery!!.executeHttp(
                        request,
                        // Checks that a response body decodes as the expected payload.
                        { body ->
                            transport.json.decodeFromString(
                                ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
                                body,
                            ).data
                        },
                        { outgoing -> transport.executeBufferedWithReadRetry(outgoing) },
                    )
                }
                else -> transport.executeBufferedWithReadRetry(request)
            }
            // HTTP errors become ApiException and fall into the handler below, so interlock and
            // boundary handling cover them too.
            if (!response.isSuccessful) throw errorException(response)
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // Busy or lost interlock errors reject the payment window token, unless this request
            // is itself the payment-lock call.
            if (error.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST",
                ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) PaymentWindowToken.reject()
            if (protectedCall) {
                (transport.cancellationBoundary)
                    ?.rejected(identity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws cancellation instead of wrapping the
            // IOException.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progressToken)
        }
    }

    private fun errorException(response: BufferedApiResponse): ApiException {
        // A body that fails to parse is ignored, and each field then falls back; a 502 with an
        // HTML body yields code "HTTP_502" and the response's own request id.
        val envelope = runCatching {
            transport.json.decodeFromString(
                ApiErrorEnvelope.serializer(),
                response.body,
            )
        }.getOrNull()
        return ApiException(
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
}
