/*
 * Sends one protected or open purchase-receipt deposit call. The request is built from the shared
 * builder: auth, interlock and device headers come first, then the fixed accept/cache headers. An
 * offline gate runs next, then the request goes through the online-recovery path or a buffered
 * read-retry. Non-2xx bodies become ApiException with any error details the server sent. The two
 * handler classes decode a body only to confirm it parses as the expected envelope.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/** 发送收据押金变更请求：附加鉴权与设备信息，必要时经联网恢复执行，并把失败映射为 ApiException。 */
internal class PurchaseReceiptDepositRequest(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    /**
     * The builder is mutated in place, so these headers stay on it after the call. ApiExceptions
     * thrown before the try block skip the interlock rejection and the cancellation-boundary
     * notice.
     */
    suspend fun execute(): PurchaseReceiptResultPayload {
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            // The identity is taken before the token check, and it is later passed to rejected()
            // when an ApiException is caught.
            transport.cancellationBoundary?.let { boundary ->
                cancellationIdentity = boundary.beforeRequest(builder.build().url.encodedPath)
            }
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
        // Offline writes fail fast only when recovery is configured. Business reads and paths
        // ending in "/resolve" still go out. For example, an offline protected POST to a deposit
        // path gets 409 ONLINE_NETWORK_REQUIRED.
        if (isProtected && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
        // The token is null for paths with no transfer stage, and the finally block passes it to
        // end() either way.
        val imageTransferToken = imageTransferStage?.let(ImageTransferProgress::begin)
        try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    PurchaseReceiptDepositStatusHandler(transport),
                    { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) },
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // A body that fails to decode falls back to generic values, so a 503 becomes code
                // "HTTP_503" with the response's own request id.
                val envelope = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
            // A success body that does not match the envelope is wrapped as ApiResponseException,
            // not ApiException.
            return try {
                transport.json.decodeFromString<ApiEnvelope<PurchaseReceiptResultPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // Interlock loss drops the payment-window token, except on the lock endpoint itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws CancellationException instead of
            // reporting a network error.
            currentCoroutineContext().ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(imageTransferToken)
        }
    }
}

internal class PurchaseReceiptDepositStatusHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    /**
     * The decoded data is discarded, so a body that does not parse throws here.
     */
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(PurchaseReceiptResultPayload.serializer()), body).data
    }
}

internal class PurchaseReceiptPaymentAmountHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    /**
     * Same parse-only check as the deposit handler, using the payment-amount change payload.
     */
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseReceiptPaymentAmountChangePayload.serializer()),
            body,
        ).data
    }
}
