/*
 * Sends one pending-collection payment request and turns the reply into a
 * StorePendingCollectionMutationResponse or a typed exception. The supplied Request.Builder is
 * changed in place with auth, interlock and device headers, then built once. Protected calls can
 * be refused while offline, run through the online recovery path, and reported to the cancellation
 * boundary on failure. Image transfer progress is begun before sending and ended in finally on
 * every path.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class PendingCollectionPaymentPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): StorePendingCollectionMutationResponse {
        val cancellation = transport.cancellationBoundary
        // The identity is read from the URL path before any header is added, and it stays null for
        // unprotected calls or when no boundary exists; it is passed to rejected later.
        val cancellationIdentity = if (isProtected && cancellation != null) {
            cancellation.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (isProtected) {
            // A missing token fails with 401 before any network work starts.
            val token = transport.tokenStore.load() ?: throw ApiException(
                "UNAUTHORIZED",
                "请先登录",
                401,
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
        val onlineRecovery = transport.onlineRecovery
        // While offline, protected writes are refused with 409 unless isBusinessReadRequest
        // accepts them or the path ends in /resolve, so a POST to .../resolve still proceeds.
        if (isProtected && onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
        }
        val progressScope = ImageTransferProgress.stage(request.url.encodedPath)
        val progressToken = progressScope?.let(ImageTransferProgress::begin)
        try {
            // Only protected calls that have recovery get the stage handler; all others go
            // straight to the buffered retrying transport.
            val response = if (isProtected && onlineRecovery != null) {
                onlineRecovery.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<StorePendingCollectionMutationResponse>())) { transport.executeBufferedWithReadRetry(it) }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                return try {
                    transport.json.decodeFromString(ApiEnvelope.serializer(StorePendingCollectionMutationResponse.serializer()), response.body).data
                } catch (cause: SerializationException) {
                    throw ApiResponseException(cause)
                }
            }
            // If the error body does not parse, the code becomes HTTP_<status>, for example
            // HTTP_502, and a generic message is used.
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                error?.error?.code ?: "HTTP_${response.code}",
                error?.error?.message ?: "服务器返回异常结果",
                response.code,
                error?.requestId ?: response.requestId,
                error?.error?.details?.openTaskCount,
                error?.error?.details?.paymentMethod,
                error?.error?.details?.requiredAmount,
                error?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        } catch (cause: ApiException) {
            // Busy or lost interlock drops the payment window token, except when the failing call
            // is the lock endpoint itself.
            if ((cause.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST")) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) cancellation?.rejected(cancellationIdentity, cause)
            throw cause
        } catch (cause: ApiResponseException) {
            // Passed on unchanged so it is not reported as a network failure.
            throw cause
        } catch (cause: IOException) {
            // If the scope was cancelled, this throws cancellation instead of reporting a network
            // failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(cause)
        } finally {
            ImageTransferProgress.end(progressToken)
        }
    }

}
