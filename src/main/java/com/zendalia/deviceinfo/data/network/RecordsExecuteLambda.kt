/*
 * Runs one employee-task-records request as a suspend function over the caller's scope, adding
 * auth and protocol headers when the call is protected. Protected calls first get an identity from
 * the cancellation boundary and later report ApiException failures back to it. While offline, they
 * are refused before sending unless they are business reads or resolve paths. The request goes
 * through online recovery when it is protected and recovery exists, otherwise through buffered
 * read-retry. Success bodies are decoded from the envelope, error bodies become ApiException, and
 * IO failures become ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class RecordsExecuteLambda(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) : suspend (CoroutineScope) -> EmployeeTaskRecords {
    override suspend operator fun invoke(scope: CoroutineScope): EmployeeTaskRecords {
        // Taken from the builder's path before headers are added, so a later rejection can be
        // matched to this request; it stays null when unprotected or when there is no boundary.
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            transport.cancellationBoundary?.let { boundary ->
                cancellationIdentity = boundary.beforeRequest(builder.build().url.encodedPath)
            }
        }
        if (isProtected) {
            // A missing token fails with 401 before any request is sent.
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
        // Only protected requests with online recovery configured are blocked here; a business
        // read or a path ending in /resolve still proceeds while offline.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                409,
                null,
            )
        }
        // Only paths that ImageTransferProgress stages get a transfer id; others leave it null,
        // which is still passed to end in the finally block.
        val transferId = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            try {
                // The recovery path gets a decoder for the same envelope and a buffered executor
                // it can use to send; unprotected calls or a missing recovery fall through to
                // direct buffered read-retry.
                val response = transport.onlineRecovery?.takeIf { isProtected }
                    ?.executeHttp(
                        request,
                        { data ->
                            transport.json.decodeFromString(
                                ApiEnvelope.serializer(EmployeeTaskRecords.serializer()),
                                data,
                            ).data
                        },
                        ExecuteBufferedLambda(transport),
                    )
                    ?: transport.executeBufferedWithReadRetry(request)
                if (response.isSuccessful) {
                    // Decode errors on a 2xx body become ApiResponseException, which the catch
                    // below rethrows without touching the payment token or the boundary.
                    return try {
                        transport.json.decodeFromString(
                            ApiEnvelope.serializer(EmployeeTaskRecords.serializer()),
                            response.body,
                        ).data
                    } catch (error: SerializationException) {
                        throw ApiResponseException(error)
                    }
                } else {
                    // Parsing the error body is best-effort: if it is not an error envelope, the
                    // code falls back to HTTP_<status> (for example HTTP_502) and the request id
                    // to the response's own.
                    val envelope = runCatching {
                        transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                    }.getOrNull()
                    throw ApiException(
                        envelope?.error?.code ?: "HTTP_${response.code}",
                        envelope?.error?.message ?: "服务器返回异常结果",
                        response.code,
                        envelope?.requestId ?: response.requestId,
                        envelope?.error?.details?.openTaskCount,
                        envelope?.error?.details?.paymentMethod,
                        envelope?.error?.details?.requiredAmount,
                        envelope?.error?.details?.availableAmount,
                        response.retryAfterMillis,
                    )
                }
            } catch (error: ApiException) {
                // Interlock busy or lost errors drop the payment window token, except on requests
                // to the purchase-payment-lock path.
                if (
                    error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !request.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                // Server errors and ApiExceptions from the recovery path are reported with the
                // identity captured earlier, which may be null.
                if (isProtected) {
                    transport.cancellationBoundary?.rejected(
                        cancellationIdentity,
                        error,
                    )
                }
                throw error
            } catch (error: ApiResponseException) {
                throw error
            } catch (error: IOException) {
                // If the scope was cancelled, this throws CancellationException instead, so
                // cancellation is not reported as a network failure.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(error)
            }
        } finally {
            // Runs on every exit path, so a started transfer is always ended.
            ImageTransferProgress.end(transferId)
        }
    }
}
