/*
 * Performs one staff-receipt handover request and returns the decoded StaffHandoverResult.
 * Protected calls notify the cancellation boundary and add the stored bearer token and interlock
 * headers, then the fixed headers go on the same builder. Protected writes use online recovery
 * when it is present and are refused while offline; all other calls use the buffered read-retry
 * transport. Failures are mapped to ApiException, ApiResponseException or ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class AcceptStaffReceiptsPost(
    private val protectedRequest: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend operator fun invoke(scope: CoroutineScope): StaffHandoverResult {
            // The path is read from a throwaway build before any headers are added, and the
            // identity returned here is later handed back to rejected() on failure.
            val networkIdentity = if (protectedRequest) {
                transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
            } else null
            if (protectedRequest) {
                // A missing token throws 401 here, before the try block, so neither rejected() nor
                // the payment-window reset runs for it.
                val token = transport.tokenStore.load()
                    ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
                builder.header("Authorization", "Bearer $token")
                builder.header("X-Payment-Interlock-Protocol", "1")
                PaymentWindowToken.bind(builder)
            }
            builder.attachSupportDeviceContext(transport.deviceContextProvider)
            val request = builder
                .header("Accept", "application/json")
                .header("X-Employee-Access-Protocol", "1")
                .header("Cache-Control", "no-store")
                .build()
            val endpoint = request.url.encodedPath
            // Offline guard for protected writes when recovery exists, while business reads and
            // paths ending in /resolve still pass. It throws outside the try, so the cancellation
            // boundary is not told.
            if (
                protectedRequest &&
                transport.onlineRecovery != null &&
                !isBusinessReadRequest(request.method, endpoint) &&
                !OnlineNetworkState.available.value &&
                !endpoint.endsWith("/resolve")
            ) {
                throw ApiException(
                    code = "ONLINE_NETWORK_REQUIRED",
                    message = "网络不可用，暂时不能提交业务",
                    statusCode = 409,
                    requestId = null
                )
            }
            // The token is null for endpoints without a transfer stage, and end() in finally
            // receives it either way.
            val transferStage = ImageTransferProgress.stage(endpoint)
            val transferToken = transferStage?.let(ImageTransferProgress::begin)
            try {
                val response = if (
                    protectedRequest && transport.onlineRecovery != null
                ) {
                    // The recovery path gets a decoder for the success envelope and a retry
                    // callback that reuses the same buffered read-retry transport as the direct
                    // branch.
                    transport.onlineRecovery!!.executeHttp(
                        request,
                        { body ->
                            transport.json.decodeFromString(
                                ApiEnvelope.serializer(
                                    StaffHandoverResult.serializer()
                                ),
                                body
                            ).data
                        },
                        { retryRequest ->
                            transport.executeBufferedWithReadRetry(retryRequest)
                        }
                    )
                } else {
                    transport.executeBufferedWithReadRetry(request)
                }
                // For example, a 503 with an unparsable body becomes code HTTP_503 with the
                // generic message and the response's own request id, and every detail field is
                // null.
                if (!response.isSuccessful) {
                    // An unreadable error body falls back to the HTTP status.
                    val error = runCatching {
                        transport.json.decodeFromString(
                            ApiErrorEnvelope.serializer(),
                            response.body
                        )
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
                // A success body that does not match the envelope becomes ApiResponseException,
                // which the handlers below pass through unchanged.
                try {
                    return transport.json.decodeFromString(
                        ApiEnvelope.serializer(StaffHandoverResult.serializer()),
                        response.body
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            } catch (error: ApiException) {
                // This also catches the ApiException built from an error response above. Interlock
                // busy or lost errors clear the payment window token, except on the lock endpoint
                // itself.
                if (
                    error.code in setOf(
                        "PAYMENT_INTERLOCK_BUSY",
                        "PAYMENT_INTERLOCK_LOST"
                    ) &&
                    !endpoint.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                if (protectedRequest) {
                    transport.cancellationBoundary?.rejected(networkIdentity, error)
                }
                throw error
            } catch (error: ApiResponseException) {
                throw error
            } catch (error: IOException) {
                // If the scope was cancelled, this throws its cancellation instead of reporting a
                // network failure.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(error)
            } finally {
                ImageTransferProgress.end(transferToken)
            }
        }
}
