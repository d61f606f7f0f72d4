/*
 * Sends one request for a page of platform notifications and decodes the envelope's data into a
 * PlatformNotificationPagePayload. For protected calls it registers with the cancellation
 * boundary, adds the bearer token and payment-window headers, and refuses non-read requests while
 * offline. The request then goes through onlineRecovery when present, otherwise straight to the
 * buffered read-retry path. Failures surface as ApiException built from the error envelope,
 * ApiResponseException for an undecodable success body, or ApiNetworkException for I/O errors.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal suspend fun EggApiTransport.platformNotificationsExecute(
    isProtected: Boolean,
    builder: Request.Builder
): PlatformNotificationPagePayload {
        // The identity comes from the path before any headers are added; it stays null for
        // unprotected calls and is handed back to rejected when an ApiException is thrown.
        val cancellationIdentity = if (isProtected) {
            cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else null
        if (isProtected) {
            // A missing token fails with 401 before anything reaches the network.
            val token = tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Only protected, non-read requests are blocked offline when recovery exists; a path
        // ending in /resolve is still sent, so a POST to .../resolve goes out even while offline.
        if (isProtected &&
            onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // For paths without an image transfer the stage and path are null, and end in finally
        // receives that null.
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        val transferPath = transferStage?.let(ImageTransferProgress::begin)
        return try {
            // bodyProbe lets recovery check that a body decodes as this payload, and the requester
            // sends through the same buffered read-retry path.
            val response = if (isProtected && onlineRecovery != null) {
                onlineRecovery!!.executeHttp(
                    request,
                    { body ->
                        json.decodeFromString(ApiEnvelope.serializer(PlatformNotificationPagePayload.serializer()), body).data
                    },
                    PlatformNotificationsRequestCallback(this)
                )
            } else {
                executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                return try {
                    json.decodeFromString(ApiEnvelope.serializer(PlatformNotificationPagePayload.serializer()), response.body).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            }
            // A non-JSON error body yields a null envelope, so a 502 becomes code HTTP_502 with
            // the generic message.
            val envelope = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
            throw ApiException(
                envelope?.error?.code ?: "HTTP_${response.code}",
                envelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                requestId = envelope?.requestId ?: response.requestId,
                openTaskCount = envelope?.error?.details?.openTaskCount,
                paymentMethod = envelope?.error?.details?.paymentMethod,
                requiredAmount = envelope?.error?.details?.requiredAmount,
                availableAmount = envelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis
            )
        } catch (error: ApiException) {
            // A busy or lost interlock drops the payment window token, except on the lock endpoint
            // itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                cancellationBoundary?.rejected(cancellationIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws cancellation instead of wrapping the I/O
            // error.
            currentCoroutineContext().ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // Runs on success and on every failure, so a transfer that was begun is always ended.
            ImageTransferProgress.end(transferPath)
        }
}
