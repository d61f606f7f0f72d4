/*
 * Sends one request through EggApiTransport and returns the data field of the JSON envelope,
 * decoded as the caller's reified type. For authenticated calls it first registers the path with
 * the cancellation boundary, then adds the bearer token, interlock header and payment window
 * token. It routes the call through onlineRecovery when one is present and otherwise runs it
 * directly. Failed responses become ApiException, which can reject the payment window and notify
 * the boundary.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonElement
import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import okhttp3.Request
import java.io.IOException

internal suspend inline fun <reified ResponseType> EggApiTransport.executePut(
    builder: Request.Builder,
    authRequired: Boolean,
): ResponseType = coroutineScope {
    // Stays null when auth is off or no boundary exists, and rejected then receives null.
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (authRequired) {
        // The identity is keyed on the encoded path, which is read by building the request before
        // any headers are added.
        cancellationBoundary?.let { boundary ->
            cancellationIdentity = boundary.beforeRequest(builder.build().url.encodedPath)
        }
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
    // Writes need the network unless they are reads or "/resolve" calls.
    if (
        authRequired &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null,
        )
    }
    // stage yields null for paths without a transfer stage, so begin is skipped and end in finally
    // receives null.
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        val response = if (authRequired && onlineRecovery != null) {
            // The recovery wrapper runs the same buffered execution, but on the request it passes
            // to the lambda, which may differ from the original.
            onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(this@executePut, typeOf<JsonElement>()),
            ) { recoveryRequest -> executeBufferedWithReadRetry(recoveryRequest) }
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            // Decoding errors become ApiResponseException, which the later catch rethrows
            // unchanged.
            return@coroutineScope try {
                json.decodeFromString(
                    ApiEnvelope.serializer(json.serializersModule.serializer<ResponseType>()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        // An unreadable error body gives null, so the code falls back to codes like "HTTP_503" and
        // the response's own request id.
        val errorEnvelope = runCatching {
            json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (error: ApiException) {
        // The lock endpoint is excluded, so a busy or lost interlock reported while acquiring the
        // lock keeps the window token.
        if (
            error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (authRequired) cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // When the coroutine was cancelled, ensureActive throws CancellationException instead of
        // wrapping the IOException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferStage)
    }
}
