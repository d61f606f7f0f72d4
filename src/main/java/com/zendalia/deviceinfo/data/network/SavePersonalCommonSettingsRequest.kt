/*
 * Sends one HTTP request built from the given builder and decodes a successful JSON envelope into
 * PersonalCommonSettings. Protected calls first register the request path with the transport's
 * cancellation boundary, then get a bearer token, payment-interlock headers and a
 * PaymentWindowToken binding, and are sent through onlineRecovery when one is configured. Error
 * responses, undecodable bodies and I/O failures each surface as their own exception type. Any
 * image-transfer progress begun for the path is always ended in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.PersonalCommonSettings
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.savePersonalCommonSettingsRequest(isProtected: Boolean, transport: EggApiTransport, builder: Request.Builder): PersonalCommonSettings {
    val cancellationBoundary = if (isProtected) {
        transport.cancellationBoundary
    } else {
        null
    }
    // Computed from the builder's URL path before the headers are added; it stays null for
    // unprotected calls, so nothing is registered.
    val cancellationIdentity = cancellationBoundary?.beforeRequest(
        builder.build().url.encodedPath,
    )
    if (isProtected) {
        // A missing token throws before the try block, so it skips the payment-token and
        // cancellation-boundary handling below.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header(
            "Authorization",
            "Bearer $token",
        )
        builder.header(
            "X-Payment-Interlock-Protocol",
            "1",
        )
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header(
            "Accept",
            "application/json",
        ).header("X-Employee-Access-Protocol", "1").header("Cache-Control", "no-store").build()
    // Example: a protected, non-read request to a path not ending in "/resolve", with recovery
    // configured while offline, is refused with 409 and never sent.
    val completeBusinessRequest = isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    if (completeBusinessRequest) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    // A null stage means the path is not tracked, and end then receives null.
    val imageProgressId = imageStage?.let { ImageTransferProgress.begin(it) }
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<PersonalCommonSettings>())) { recoveryRequest ->
                transport.executeBufferedWithReadRetry(recoveryRequest)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // If the body is not an error envelope, the code falls back to "HTTP_<status>" and the
            // request id to the response's own.
            val parsed = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
            throw ApiException(
                code = parsed?.error?.code ?: "HTTP_${response.code}",
                message = parsed?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = parsed?.requestId ?: response.requestId,
                openTaskCount = parsed?.error?.details?.openTaskCount,
                paymentMethod = parsed?.error?.details?.paymentMethod,
                requiredAmount = parsed?.error?.details?.requiredAmount,
                availableAmount = parsed?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        try {
            return transport.json.decodeFromString<ApiEnvelope<PersonalCommonSettings>>(response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Interlock errors reject the bound payment window, except on the lock-acquisition path
        // itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // Throws CancellationException if the coroutine was cancelled, so a cancelled call is not
        // reported as a network failure.
        ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageProgressId)
    }
}
