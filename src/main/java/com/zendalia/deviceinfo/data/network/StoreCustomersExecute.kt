/*
 * Runs one store-customer list request and returns its decoded payload. Protected calls first
 * register with the cancellation boundary, then attach the stored bearer token and payment-window
 * headers. With online recovery configured, protected calls go through it along with the decoder
 * and retry executor; all other calls use the transport's buffered execution directly. Failures
 * come out as ApiException, ApiResponseException or ApiNetworkException, and interlock errors also
 * clear the payment window token.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

class StoreCustomersExecute(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend operator fun invoke(scope: CoroutineScope): StoreCustomerListPayload {
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            // A temporary build reads the path before auth headers exist; with no boundary the
            // identity stays null and is still passed to rejected later.
            cancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        }
        if (isProtected) {
            // A missing token fails with a 401 before any network traffic.
            val accessToken = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $accessToken")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        val httpRequest = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Protected non-read calls are refused with a 409 while offline; business reads and paths
        // ending in /resolve still go out, and no check runs without online recovery.
        if (isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !httpRequest.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // A path with no progress stage gives a null purpose, so begin is skipped and end receives
        // a null cookie.
        val progressPurpose = ImageTransferProgress.stage(httpRequest.url.encodedPath)
        val progressCookie = progressPurpose?.let { ImageTransferProgress.begin(it) }
        // The progress entry is closed on every outcome, including the error handling below.
        try {
            try {
                val response = if (isProtected && transport.onlineRecovery != null) {
                    transport.onlineRecovery!!.executeHttp(
                        httpRequest,
                        StoreCustomersDecoder(transport),
                        StoreCustomersRetryExecutor(transport)
                    )
                } else {
                    transport.executeBufferedWithReadRetry(httpRequest)
                }
                if (!response.isSuccessful) {
                    // An unparsable error body falls back to a code such as HTTP_503 and to the
                    // response's own request id.
                    val errorEnvelope = runCatching {
                        transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
                        retryAfterMillis = response.retryAfterMillis
                    )
                }
                // Decode failures become ApiResponseException, which the catch below rethrows
                // without interlock or cancellation handling.
                return try {
                    transport.json.decodeFromString(ApiEnvelope.serializer(StoreCustomerListPayload.serializer()), response.body).data
                } catch (exception: SerializationException) {
                    throw ApiResponseException(exception)
                }
            } catch (exception: ApiException) {
                // Busy or lost interlock clears the payment window token, except for failures on
                // the /purchase-payment-lock path.
                if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                // Only ApiExceptions raised inside this try reach the boundary; the earlier 401
                // and 409 throws bypass it.
                if (isProtected) {
                    transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
                }
                throw exception
            } catch (exception: ApiResponseException) {
                throw exception
            } catch (exception: IOException) {
                // If the coroutine was cancelled, this throws CancellationException instead of
                // reporting a network failure.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(exception)
            }
        } finally {
            ImageTransferProgress.end(progressCookie)
        }
    }

}
