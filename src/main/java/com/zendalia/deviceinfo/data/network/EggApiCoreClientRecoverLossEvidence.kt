/*
 * Sends one evidence-recovery POST and turns the reply into a RechargeEvidenceFilePayload or a
 * typed exception. Protected calls take a cancellation identity first, then get auth and interlock
 * headers, and are refused when offline unless they are read requests or end in "/resolve".
 * Image-transfer progress is opened from the path and always closed. Any ApiException raised
 * inside the try block clears the payment window token for interlock codes and is reported to the
 * cancellation boundary.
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
 * Sends the request built for recoverLossEvidence() and decodes the evidence
 * payload. Protected requests get the operator token, the payment-interlock
 * header and window token, the online-recovery path and the cancellation
 * boundary callbacks.
 */
internal suspend fun CoroutineScope.recoverLossEvidencePost(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): RechargeEvidenceFilePayload {
    // The identity is taken from the path before headers are added, and it is handed back to
    // rejected() if the call fails with an ApiException.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(
            builder.build().url.encodedPath
        )
    } else {
        null
    }
    if (isProtected) {
        val token = transport.tokenStore.load()
            ?: throw ApiException(
                code = "UNAUTHORIZED",
                message = "请先登录",
                statusCode = 401
            )
        builder.header("Authorization", "Bearer $token")
        builder.header(
            "X-Payment-Interlock-Protocol",
            "1"
        )
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header(
            "X-Employee-Access-Protocol",
            "1"
        )
        .header("Cache-Control", "no-store")
        .build()
    // This check runs before the try block. The exception skips image progress and the rejection
    // callbacks.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(
            request.method,
            request.url.encodedPath
        ) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409
        )
    }
    // Paths with no image stage give a null token, and end() in the finally block still receives
    // that null.
    val imageTransferStage = ImageTransferProgress.stage(
        request.url.encodedPath
    )
    val imageTransferToken = imageTransferStage?.let(
        ImageTransferProgress::begin
    )
    try {
        // With online recovery, executeHttp decides when to run the request and may pass a
        // different request to the lambda.
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<RechargeEvidenceFilePayload>())
            ) { recoveryRequest ->
                transport.executeBufferedWithReadRetry(recoveryRequest)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            // Only the envelope's data is returned. Decode failures become ApiResponseException,
            // which the catch below rethrows unchanged rather than treating as a network error.
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(
                        RechargeEvidenceFilePayload.serializer()
                    ),
                    response.body
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        // A body that is not a JSON error envelope gives null here. A 503 with an HTML body then
        // yields code "HTTP_503", the generic message and the response's own requestId.
        val error = runCatching {
            transport.json.decodeFromString(
                ApiErrorEnvelope.serializer(),
                response.body
            )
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
        // On the lock endpoint itself these codes leave the window token in place.
        if (
            error.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST"
            ) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(
                identity = cancellationIdentity,
                error = error
            )
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws the cancellation instead of wrapping the I/O
        // failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTransferToken)
    }
}
