/*
 * Sends one service point recharge query and turns the reply into a page of records or a typed
 * exception. For protected calls it registers with the cancellation boundary, adds the stored
 * token and payment headers, and may refuse writes while offline. The request goes through online
 * recovery when it is configured, otherwise through a buffered read with retry. Failures are
 * mapped to ApiException, ApiResponseException or ApiNetworkException, and image transfer progress
 * is always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/** Executes an employee-access service point query using the app transport policy. */
internal suspend fun CoroutineScope.executeServicePointRecharges(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): ServicePointPage<ServicePointRechargeRecord> {
    // Stays null unless the call is protected and a cancellation boundary exists; it is later
    // handed to rejected.
    var identity: CancellationNetworkIdentity? = null
    if (isProtected) {
        transport.cancellationBoundary?.let {
            identity = it.beforeRequest(builder.build().url.encodedPath)
        }
        // A missing token throws here, before the try, so the catch blocks below never see this
        // 401.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
    // Refuses only protected, non-read requests that have recovery configured, while offline, and
    // whose path does not end in /resolve.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val transferContext = transferStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<ServicePointPage<ServicePointRechargeRecord>>()),
            ) { readRequest -> transport.executeBufferedWithReadRetry(readRequest) }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(ServicePointPage.serializer(ServicePointRechargeRecord.serializer())),
                    response.body,
                ).data
            } catch (exception: SerializationException) {
                // The response body did not match the expected envelope.
                throw ApiResponseException(exception)
            }
        }
        // An unparseable error body yields null, so a 503 falls back to the code HTTP_503 and the
        // generic message.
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
    } catch (exception: ApiException) {
        // Busy or lost errors from the lock endpoint itself leave the payment window token in
        // place.
        if (
            exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(identity, exception)
        }
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // Rethrows cancellation if the coroutine was cancelled, so it is not reported as a network
        // failure.
        ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        // Receives null when the path has no transfer stage.
        ImageTransferProgress.end(transferContext)
    }
}
