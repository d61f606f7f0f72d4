/*
 * Fetches the list of help-request summaries and returns the envelope's data, turning every
 * failure into ApiException, ApiResponseException or ApiNetworkException. Protected calls first
 * register with the cancellation boundary, add the token and payment-window binding, and are
 * refused offline unless they are reads. They then go through online recovery when it is
 * configured, and through buffered execution with read retry otherwise. Image-transfer progress
 * begun here is ended in finally whatever the outcome.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

import okhttp3.Request

internal suspend fun helpRequestsExecute(
    scope: CoroutineScope,
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): List<HelpRequestSummaryPayload> {
    // The path comes from a throwaway build, before the auth headers exist. The identity is handed
    // back to rejected if the call later fails.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    // A missing token throws 401 before the try block, so the cancellation boundary never hears of
    // it.
    if (isProtected) {
        val accessToken = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // The call is blocked only if it is protected, recovery is set, it is not a business read, the
    // network is down and the path does not end in /resolve. For example, an offline protected
    // POST fails with 409.
    val businessWriteRequiresOnlineNetwork = isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        // /resolve 路径不受联网门禁限制
        !request.url.encodedPath.endsWith("/resolve")
    if (businessWriteRequiresOnlineNetwork) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // stage yields null for non-image paths, which skips begin and leaves progressId null.
    val progressId = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        val online = transport.onlineRecovery
        val response = if (isProtected && online != null) {
            online.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<List<HelpRequestSummaryPayload>>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        // A body that does not fit the schema becomes ApiResponseException, which is rethrown
        // unchanged below.
        if (response.isSuccessful) {
            try {
                return transport.json.decodeFromString(
                    ApiEnvelope.serializer(ListSerializer(HelpRequestSummaryPayload.serializer())),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        // If the error body cannot be parsed, the code falls back to HTTP_<status>, a generic
        // message and the response's request id.
        val errorEnvelope = runCatching {
            transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
        // This also catches the ApiException built above. Interlock failures reject the window
        // token, except on the lock request itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // A cancelled coroutine throws CancellationException here rather than being reported as a
        // network error.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressId)
    }
}
