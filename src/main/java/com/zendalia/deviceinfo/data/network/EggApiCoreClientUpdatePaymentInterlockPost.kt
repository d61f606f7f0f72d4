/*
 * Sends one HTTP request and decodes its success body into a PaymentInterlockPayload. For
 * protected calls it first registers with the cancellation boundary, then attaches the stored
 * bearer token and binds the payment window token. Device context and fixed headers are added
 * before the request is built. Protected calls go through online recovery when it is configured;
 * all others use buffered execution with read retry. Failures become ApiException,
 * ApiResponseException or ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class EggApiCoreClientUpdatePaymentInterlockPost(private val isProtected: Boolean, private val transport: EggApiTransport, private val builder: Request.Builder) {
    suspend operator fun invoke(scope: CoroutineScope): PaymentInterlockPayload { 
        // The boundary sees the encoded path of a preliminary build, taken before any headers are
        // added. The identity it returns is passed back to rejected() if an ApiException escapes
        // the try block.
        val cancellationIdentity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        if (isProtected) {
            // A missing token fails with a 401 before any network work or header binding happens.
            val accessToken = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $accessToken")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        builder.header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
        val request = builder.build()
        // Only when recovery is configured, a protected call that is not a business read is
        // refused with 409 while offline. Paths ending in /resolve are exempt.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        // The operation stays null for paths with no transfer stage, and the finally block passes
        // that null to end().
        val transferOperation = transferStage?.let { ImageTransferProgress.begin(it) }
        try {
            val recovery = transport.onlineRecovery
            val response = if (isProtected && recovery != null) {
                recovery.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<PaymentInterlockPayload>()),
                    ReadRetryExecutor(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                val payload = try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(PaymentInterlockPayload.serializer()),
                        response.body,
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
                return payload
            }
            // Parsing the error body is best effort. An undecodable 503 body yields code
            // "HTTP_503", the generic message and the response's own request ID.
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
        } catch (error: ApiException) {
            // A busy or lost interlock discards the window token, except when the failing call is
            // the purchase-payment-lock request itself.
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
            // Response errors pass through unchanged instead of being wrapped as network errors.
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws cancellation instead of reporting a network
            // error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(transferOperation)
        }
    }
}
