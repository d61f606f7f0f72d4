/*
 * Builds and sends one customer-change POST and returns the decoded result. For protected requests
 * it registers the path with the cancellation boundary, adds bearer and interlock headers, and
 * refuses writes while offline. It then sends the request through online recovery or the transport
 * directly. Error bodies become ApiException, malformed success bodies become
 * ApiResponseException, and IO failures become ApiNetworkException. Image-transfer progress begun
 * for the path is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/** Sends the customer-change POST: auth headers, online checks, execution and response decoding. */
internal class CustomerChangePost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {

    suspend fun submit(
    scope: CoroutineScope): CustomerChangeResult {
        // The returned identity is kept so that a later ApiException can be reported against the
        // same request.
        val identity = if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        // A missing token fails before any network work. The builder is changed in place, so these
        // headers are on the request built below.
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
        // Protected writes are refused while offline when recovery is configured. Requests that
        // isBusinessReadRequest accepts, and paths ending in /resolve, still go through.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // stage is null for untracked paths, so the finally block ends either the matching entry
        // or null.
        val stage = ImageTransferProgress.stage(request.url.encodedPath)
        val progressEntry = stage?.let { ImageTransferProgress.begin(it) }
        return try {
            val json = transport.json
            val onlineRecovery = transport.onlineRecovery
            // Only protected requests with recovery go through executeHttp with the decode check
            // and executor. All others execute directly.
            val response = if (isProtected && onlineRecovery != null) {
                onlineRecovery.executeHttp(
                    request,
                    CustomerChangeBodyDecoder(transport),
                    BufferedRequestExecutor(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // An undecodable error body is ignored and the fields fall back. For example, a
                // 502 with an HTML body yields code HTTP_502 and the response's own requestId.
                val errorEnvelope = runCatching {
                    json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                throw ApiException(
                    code = errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                    message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = errorEnvelope?.requestId ?: response.requestId,
                    openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
                    paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
                    requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
                    availableAmount = errorEnvelope?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            // A malformed success body becomes ApiResponseException, which the later catch
            // rethrows without touching the payment token or the boundary.
            try {
                json.decodeFromString(
                    ApiEnvelope.serializer(CustomerChangeResult.serializer()), response.body
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // Interlock busy or lost errors discard the payment window token, except on paths
            // ending in /purchase-payment-lock.
            if (
                error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            // The missing-token and offline exceptions are thrown before this try, so they are
            // never reported here.
            if (isProtected) {
                transport.cancellationBoundary?.rejected(identity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws CancellationException instead, so
            // cancellation is not reported as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progressEntry)
        }
    }
}
