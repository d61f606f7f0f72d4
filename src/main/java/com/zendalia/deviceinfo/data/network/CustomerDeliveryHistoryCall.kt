/*
 * Runs one HTTP request for customer delivery history and returns the decoded
 * CustomerDeliveryHistoryPayload or throws a typed exception. The shared builder first gets auth,
 * device and fixed headers. Protected calls with onlineRecovery set go through
 * onlineRecovery.executeHttp; all others call executeBufferedWithReadRetry directly. A non-success
 * status becomes an ApiException built from the error envelope, a decode failure becomes an
 * ApiResponseException, and an IOException becomes an ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * The builder is changed on every invoke; header() replaces any earlier value, so repeated calls
 * do not stack headers.
 */
internal class CustomerDeliveryHistoryCall(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend operator fun invoke(scope: CoroutineScope): CustomerDeliveryHistoryPayload {
        // Only protected calls use the boundary, so headers stays null otherwise and is passed on
        // as null to rejected below.
        val authInvalidationBoundary = if (isProtected) transport.cancellationBoundary else null
        val headers = authInvalidationBoundary?.beforeRequest(
            builder.build().url.encodedPath
        )
        if (isProtected) {
            // This 401 is thrown before the try, so the catch handlers below do not run for it.
            val token = transport.tokenStore.load() ?: throw ApiException(
                "UNAUTHORIZED", "请先登录", 401, null
            )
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
        // Only protected non-read calls are blocked while offline, and only when onlineRecovery
        // exists; paths ending in /resolve are always let through.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !request.method.isBusinessReadRequest(request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                409,
                null
            )
        }
        // A null stage skips begin, and end then receives null.
        val transferKind = ImageTransferProgress.stage(request.url.encodedPath)
        val transfer = transferKind?.let(ImageTransferProgress::begin)
        return try {
            val response = when {
                !isProtected || transport.onlineRecovery == null -> transport.executeBufferedWithReadRetry(
                    request
                )

                else -> transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<CustomerDeliveryHistoryPayload>())
                ) { req -> transport.executeBufferedWithReadRetry(req) }
            }
            if (!response.isSuccessful) {
                // The error body is optional; fall back to the HTTP status when it cannot be decoded.
                val errorEnvelope = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                // Each field comes from the envelope, else from the response. For example, a 503
                // with an undecodable body gives code "HTTP_503", the generic message and
                // response.requestId.
                val throwable = ApiException(
                    errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                    errorEnvelope?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    errorEnvelope?.requestId ?: response.requestId,
                    errorEnvelope?.error?.details?.openTaskCount,
                    errorEnvelope?.error?.details?.paymentMethod,
                    errorEnvelope?.error?.details?.requiredAmount,
                    errorEnvelope?.error?.details?.availableAmount,
                    response.retryAfterMillis
                )
                throw throwable
            }
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(CustomerDeliveryHistoryPayload.serializer()),
                    response.body
                ).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } catch (exception: ApiException) {
            // Payment-lock errors reset the window token, except when the failing request is the
            // lock endpoint itself.
            if (
                exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(headers, exception)
            }
            throw exception
        } catch (exception: ApiResponseException) {
            // Decoding failures are passed on as they are, not as network errors.
            throw exception
        } catch (exception: IOException) {
            // Throws CancellationException if the scope was cancelled, so a cancelled call is not
            // reported as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            ImageTransferProgress.end(transfer)
        }
    }
}
