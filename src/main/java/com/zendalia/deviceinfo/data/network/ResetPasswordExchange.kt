/*
 * Sends one password-reset support request and turns the reply into a PasswordResetPayload or a
 * typed exception. A protected call first registers with the cancellation boundary, adds the
 * stored bearer token and payment-window binding, and may be refused while offline. Every call
 * then gets device context and fixed headers. Protected calls go through online recovery when it
 * exists, and all others go straight to the buffered transport. Image-transfer progress opened
 * before sending is always closed in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/** Performs the password-reset support exchange and decodes its payload. */
internal suspend fun resetPasswordExchange(
    coroutineScope: CoroutineScope,
    protectedRequest: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): PasswordResetPayload {
    // Captured before the request is sent, so a later rejection is reported against this same
    // identity; unprotected calls keep null and never report one.
    val cancellationIdentity =
        if (protectedRequest) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
    if (protectedRequest) {
        // A missing token fails as a 401 before any network work, outside the try below, so the
        // cancellation boundary is not told about it.
        val currentToken =
            transport.tokenStore.load()
                ?: throw ApiException(
                    code = "UNAUTHORIZED",
                    message = "请先登录",
                    statusCode = 401,
                    requestId = null,
                )
        builder.header("Authorization", "Bearer $currentToken")
            .header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    // Built once after all headers are set; the offline check, image stage and send all read this
    // same request.
    val readyRequest = builder.build()
    // Protected writes are refused while offline, except read requests and "/resolve" calls.
    if (protectedRequest &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(readyRequest.method, readyRequest.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !readyRequest.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null,
        )
    }

    // Paths without an image stage give null here, so the token is null too and null is passed to
    // end.
    val imageStage = ImageTransferProgress.stage(readyRequest.url.encodedPath)
    val imageToken = imageStage?.let(ImageTransferProgress::begin)
    try {
        val response =
            if (protectedRequest && transport.onlineRecovery != null) {
                // Recovery wraps the same buffered read-retry execution that unprotected calls use
                // directly.
                transport.onlineRecovery!!.executeHttp(
                    readyRequest,
                    ApiEnvelopeDecoder(transport, typeOf<PasswordResetPayload>()),
                    ReadRetryExecutor(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(readyRequest)
            }
        if (response.isSuccessful) {
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(PasswordResetPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }

        // A body that is not an error envelope falls back to defaults, e.g. a 502 with an HTML
        // body becomes code HTTP_502 with the response's own request id.
        val envelope =
            runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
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
    } catch (error: ApiException) {
        // Interlock errors reject the payment window token, except on the lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !readyRequest.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        // The offline refusal is thrown before the try, so it never reaches this report.
        if (protectedRequest) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // A cancelled coroutine throws CancellationException here instead of the error being
        // wrapped as a network failure.
        coroutineScope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageToken)
    }
}
