/*
 * Sends one reminder-page request and returns the decoded payload. Protected calls are first
 * registered with the cancellation boundary and given bearer and interlock headers. They may be
 * refused while offline. They then run through online recovery. Other calls go straight to the
 * buffered transport. Error bodies become ApiException, IO failures become ApiNetworkException,
 * and the image-transfer transaction is ended on every exit.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun CoroutineScope.urgentNotificationRemindersExecute(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): UrgentNotificationReminderPagePayload {
    // Taken before any headers are added, so that rejected() later receives the same identity. It
    // stays null when the call is unprotected or there is no boundary.
    var cancellationNetworkIdentity: CancellationNetworkIdentity? = null
    if (isProtected) {
        transport.cancellationBoundary?.let { boundary ->
            cancellationNetworkIdentity = boundary.beforeRequest(
                builder.build().url.encodedPath
            )
        }
    }
    if (isProtected) {
        // A missing token fails with a 401 before anything is sent.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", HttpURLConnection.HTTP_UNAUTHORIZED, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    builder.header("Accept", "application/json")
    builder.header("X-Employee-Access-Protocol", "1")
    builder.header("Cache-Control", "no-store")
    val request = builder.build()
    val recovery = transport.onlineRecovery
    // Checked before sending, so nothing goes out. It applies only to protected non-read calls
    // with a recovery handler, and never to paths ending in /resolve.
    if (isProtected && recovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            HttpURLConnection.HTTP_CONFLICT,
            null,
        )
    }
    // For paths with no transfer stage, begin is skipped and end receives null.
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransferProgressTransaction = transferStage?.let {
        ImageTransferProgress.begin(it)
    }
    try {
        val response = if (isProtected && recovery != null) {
            // The save callback lets recovery store any token it obtains. Each retry reuses the
            // buffered read-retry path.
            recovery.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<UrgentNotificationReminderPagePayload>()),
            ) { retryRequest ->
                transport.executeBufferedWithReadRetry(retryRequest)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            // A body that does not match the envelope is reported as a response error, not a network error.
            return try {
                transport.json.decodeFromString<ApiEnvelope<UrgentNotificationReminderPagePayload>>(
                    response.body,
                ).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        }
        // If the body is not an error envelope, the code falls back to HTTP_<status>, for example
        // HTTP_500. The message becomes the generic one and the response's own request id is used.
        val error = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(
                response.body,
            )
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
    } catch (exception: ApiException) {
        // Busy or lost interlock errors reject the payment window token, except on the lock
        // endpoint itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.let {
                it.rejected(cancellationNetworkIdentity, exception)
            }
        }
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of reporting a network
        // error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(imageTransferProgressTransaction)
    }
}
