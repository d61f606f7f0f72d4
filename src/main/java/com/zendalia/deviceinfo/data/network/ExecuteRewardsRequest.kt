/*
 * Sends one HTTP request that returns a page of referral reward payloads and turns every outcome
 * into either decoded data or a typed exception. Protected calls first register with the
 * cancellation boundary, then get a bearer token, protocol headers and the payment window binding.
 * Every request gets device context and fixed headers. Protected calls go through online recovery
 * when it is present, with a decode callback and the buffered retry executor; all other calls use
 * the transport directly. Error bodies are read as error envelopes, and success bodies as an
 * envelope whose data is returned.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun CoroutineScope.executeRewardsRequest(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): ServicePointPage<ReferralRewardPayload> {
    // The identity is taken before auth headers are added and is passed back to the boundary only
    // when an ApiException is caught; unprotected calls keep null.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token throws 401 before the try block, so this failure skips the interlock and
        // cancellation handling below.
        val accessToken = transport.tokenStore.load() ?: throw ApiException(
            code = "UNAUTHORIZED",
            message = "请先登录",
            statusCode = 401,
            requestId = null,
        )
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    val pathForIntercept = request.url.encodedPath
    // 写请求前置网络门禁：离线时拒绝受保护的非业务读请求（/resolve 除外）。
    val methodForIntercept = request.method
    val business = isBusinessReadRequest(methodForIntercept, pathForIntercept)
    val networkRecovery = transport.onlineRecovery
    // All five conditions must hold to block the call: for example, a protected offline POST to
    // ".../submit" throws 409, while the same call to ".../resolve" goes through.
    if (isProtected &&
        networkRecovery != null &&
        !business &&
        !OnlineNetworkState.available.value &&
        !pathForIntercept.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null,
        )
    }
    // Image transfer progress spans the whole request execution and response decoding.
    val imageStage = ImageTransferProgress.stage(pathForIntercept)
    // Stays null when the path has no image stage, and the finally block passes it to end either
    // way.
    val imageIo = imageStage?.let { ImageTransferProgress.begin(it) }
    return try {
        // 受保护请求交由在线恢复执行，响应体先按业务结构校验。
        val response = if (isProtected && networkRecovery != null) {
            networkRecovery.executeHttp(
                request,
                { body ->
                    transport.json.decodeFromString<ApiEnvelope<ServicePointPage<ReferralRewardPayload>>>(body).data
                },
                { preparedRequest ->
                    transport.executeBufferedWithReadRetry(preparedRequest)
                },
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An unparseable error body falls back to generic values; a 502 with an HTML body
            // becomes code "HTTP_502" with the default message and the response's request id.
            val envelope = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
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
        }
        try {
            transport.json.decodeFromString<ApiEnvelope<ServicePointPage<ReferralRewardPayload>>>(response.body).data
        } catch (error: SerializationException) {
            // Wrapping keeps bad payloads apart from network failures, and the next catch rethrows
            // it unchanged.
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Busy or lost interlock errors reject the payment window token, except on the lock
        // endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws its cancellation instead of reporting a
        // network error.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        // Runs on success, error and cancellation, so progress started above is always ended.
        ImageTransferProgress.end(imageIo)
    }
}
