/*
 * Sends a prepared cash-prepayment confirmation request on the IO dispatcher and returns the
 * decoded release result payload. For protected calls it first registers the path with the
 * cancellation boundary, then adds the bearer token, the interlock header and the payment window
 * binding, and only then attaches the shared headers and builds the request. The request goes
 * through online recovery when that is configured, and otherwise through a buffered read-retry
 * call. HTTP errors become ApiException, malformed bodies become ApiResponseException, and IO
 * failures become ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * Decodes a body into the release result envelope and discards the value, so its only effect is a
 * serialization exception when the body does not match; it is handed to online recovery as the
 * body check.
 */
private class CashPrepaymentBodyHandler(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(
                PurchaseEmptyBoxReleaseResultPayload.serializer(),
            ),
            body,
        ).data
    }
}

suspend fun EggApiTransport.confirmPurchaseCashPrepayment(
    protected: Boolean,
    builder: Request.Builder,
): PurchaseEmptyBoxReleaseResultPayload =
    withContext(Dispatchers.IO) {
        // Taken from the path of a build of the unfinished builder, before the auth headers are
        // added, and passed back to the boundary if the call fails.
        val impactIdentity: CancellationNetworkIdentity? = if (protected) {
            cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else null
        if (protected) {
            // A missing token fails here with 401 before any network work; this failure and the
            // offline guard below sit outside the try, so they skip the rejection handling.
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
        // The offline guard covers only protected writes, and only when online recovery exists;
        // reads and paths ending in /resolve still go out while the network is flagged
        // unavailable.
        if (protected && onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val stage = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            val response = if (protected && onlineRecovery != null) {
                onlineRecovery!!.executeHttp(
                    request,
                    CashPrepaymentBodyHandler(this@confirmPurchaseCashPrepayment),
                    { retryRequest: Request -> executeBufferedWithReadRetry(retryRequest) },
                )
            } else executeBufferedWithReadRetry(request)
            if (!response.isSuccessful) {
                // An error body that cannot be parsed is tolerated, and the code then falls back
                // to HTTP_ plus the status, for example HTTP_503.
                val envelope = runCatching {
                    json.decodeFromString(
                        ApiErrorEnvelope.serializer(),
                        response.body,
                    )
                }.getOrNull()
                val error = envelope?.error
                throw ApiException(
                    error?.code ?: "HTTP_${response.code}",
                    error?.message ?: "服务器返回异常结果",
                    response.code,
                    envelope?.requestId ?: response.requestId,
                    error?.details?.openTaskCount,
                    error?.details?.paymentMethod,
                    error?.details?.requiredAmount,
                    error?.details?.availableAmount,
                    response.retryAfterMillis,
                )
            }
            try {
                json.decodeFromString(
                    ApiEnvelope.serializer(PurchaseEmptyBoxReleaseResultPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // HTTP errors thrown above also land here; an interlock busy or lost error resets the
            // payment window token, except when the failing call is the lock request itself.
            if (setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(error.code) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protected) {
                cancellationBoundary?.rejected(impactIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            // Rethrown as is so it is not wrapped as a network failure below.
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws the cancellation instead, so a cancelled
            // call is not reported as a network failure.
            ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // Runs on every exit, failures included, so a stage begun above is always ended.
            ImageTransferProgress.end(stage)
        }
    }
