/*
 * Sends one referral center request and decodes its envelope into a payload, or turns the failure
 * into a typed exception. Protected calls get a cancellation identity, a bearer token and a
 * payment window binding first. Protected calls with online recovery configured go through it.
 * Other calls use the buffered retry directly. API errors may clear the payment window token and
 * are reported to the cancellation boundary.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

class ReferralCenterExecute(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun execute(
        scope: CoroutineScope,
    ): ReferralCenterPayload {
        // The path comes from a build made before the auth headers are added. The identity is null
        // for unprotected calls or when there is no boundary.
        val cancellationIdentity = if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(
                builder.build().url.encodedPath,
            )
        } else {
            null
        }
        if (isProtected) {
            // A missing token fails with a 401 before any request is sent.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
                .header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Protected writes are blocked while offline, but only when online recovery exists.
        // Business reads and paths ending in /resolve still go out.
        if (isProtected && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                code = "ONLINE_NETWORK_REQUIRED",
                message = "网络不可用，暂时不能提交业务",
                statusCode = 409,
                requestId = null,
            )
        }
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        // The lease is null when the path has no transfer stage. The finally block ends it on
        // every exit.
        val transferLease = transferStage?.let(ImageTransferProgress::begin)
        return try {
            // Online recovery receives the decode check and the buffered executor built from this
            // transport. Its response is still decoded below.
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    CenterDecodeLambda(transport),
                    CenterBufferedLambda(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                try {
                    transport.json.decodeFromString(ApiEnvelope.serializer(ReferralCenterPayload.serializer()), response.body).data
                } catch (error: SerializationException) {
                    // A malformed success body becomes ApiResponseException, which the handler
                    // below rethrows unchanged.
                    throw ApiResponseException(error)
                }
            } else {
                // A non-JSON error body yields null, so the code falls back to the status. For
                // example, a 503 with an HTML body gives HTTP_503 and the generic message.
                val envelope = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                // Thrown inside the try, so the ApiException handler below also processes HTTP
                // errors.
                throw ApiException(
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
        } catch (error: ApiException) {
            // Interlock errors drop the payment window token, except on the lock endpoint itself.
            if (setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(error.code) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                // The identity may be null here when no boundary existed at the start.
                transport.cancellationBoundary?.rejected(
                    cancellationIdentity,
                    error,
                )
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // A cancelled coroutine throws CancellationException here instead of reporting a
            // network error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(transferLease)
        }
    }
}
