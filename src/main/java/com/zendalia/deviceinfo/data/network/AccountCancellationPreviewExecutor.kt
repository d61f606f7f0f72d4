/*
 * Runs one account cancellation preview request through EggApiTransport and returns the decoded
 * ApiEnvelope data. Protected requests first notify cancellationBoundary, then get bearer token
 * and interlock headers, may be refused while offline, and go through onlineRecovery when it
 * exists; all other requests use buffered execution with read retry. Failed responses become
 * ApiException from the error envelope. On that path the payment window token may be rejected and
 * the boundary is told. The image transfer lease is ended in every outcome.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class AccountCancellationPreviewExecutor(
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
    private val protectedRequest: Boolean
) {
    suspend fun execute(scope: CoroutineScope): AccountCancellationPreview {
        val authorizationToken = if (protectedRequest) {
            // The missing-token 401 below is thrown outside the try, so rejected is never called
            // for it; the boundary result is only passed on to rejected.
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (protectedRequest) {
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", statusCode = 401)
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
        // Only protected requests with recovery configured, not accepted by isBusinessReadRequest
        // and not ending in /resolve, are checked. For example, such a POST while
        // OnlineNetworkState.available is false fails with 409 before any network call.
        if (
            protectedRequest &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                code = "ONLINE_NETWORK_REQUIRED",
                message = "网络不可用，暂时不能提交业务",
                statusCode = 409
            )
        }
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        // The lease is null when no stage matches, and end still receives it in finally.
        val transferLease = transferStage?.let(ImageTransferProgress::begin)
        return try {
            val response = if (protectedRequest && transport.onlineRecovery != null) {
                // The first callback checks that a recovered body still decodes as a preview envelope.
                transport.onlineRecovery!!.executeHttp(request, {
                    transport.json.decodeFromString<ApiEnvelope<AccountCancellationPreview>>(it).data
                }, {
                    transport.executeBufferedWithReadRetry(it)
                })
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                return try {
                    transport.json.decodeFromString<ApiEnvelope<AccountCancellationPreview>>(response.body).data
                } catch (error: SerializationException) {
                    // The ApiResponseException catch below rethrows this unchanged, ahead of the
                    // IOException branch.
                    throw ApiResponseException(error)
                }
            }
            // An unparseable error body gives null here, so a 502 with an HTML body yields code
            // HTTP_502, the generic message and response.requestId.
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
                retryAfterMillis = response.retryAfterMillis
            )
        } catch (error: ApiException) {
            // Interlock errors reject the window token, except on the lock endpoint itself.
            if (
                error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protectedRequest) {
                transport.cancellationBoundary?.rejected(authorizationToken, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws its cancellation instead of wrapping the
            // IOException.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(transferLease)
        }
    }
}
