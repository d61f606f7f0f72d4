/*
 * Sends one authenticated request on the IO dispatcher and returns the
 * PurchaseReceiptPaymentLedgerPayload from the data field of its JSON envelope. The caller's
 * Request.Builder is changed in place: it gets the bearer token, the interlock header, the payment
 * window token, device context and fixed JSON and no-store headers before it is built. If online
 * recovery is set, the request runs through it, with the buffered read-retry executor passed in as
 * the call to use. Otherwise it goes straight to the transport. Failures become ApiException,
 * ApiResponseException or ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

class EggApiCoreClient(private val transport: EggApiTransport) {

    suspend fun recordPurchaseReceiptPaymentLedger(builder: Request.Builder): PurchaseReceiptPaymentLedgerPayload =
        withContext(Dispatchers.IO) {
            // Fixed to true, so every step guarded by it below runs.
            val protected = true
            //Guard
            val cancellationGuardClaim = if (protected) {
                // The builder is built here only to read the path, before any auth headers are
                // added.
                transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
            } else {
                null
            }

            if (protected) {
                // A missing token fails with status 401 before any network work or claim release.
                val token = transport.tokenStore.load()
                    ?: throw ApiException("UNAUTHORIZED", "\u8bf7\u5148\u767b\u5f55", 401, null)

                builder.header("Authorization", "Bearer $token")
                builder.header("X-Payment-Interlock-Protocol", "1")
                PaymentWindowToken.bind(builder)
            }

            attachSupportDeviceContext(builder, transport.deviceContextProvider)
            val semanticRequest = builder.header("Accept", "application/json").header("X-Employee-Access-Protocol", "1").header("Cache-Control", "no-store").build()

            // Offline, only requests that isBusinessReadRequest counts as reads, or paths ending
            // in /resolve, may go out. Everything else is refused with 409.
            if (protected && transport.onlineRecovery != null && !isBusinessReadRequest(semanticRequest.method, semanticRequest.url.encodedPath) &&
                !OnlineNetworkState.available.value && !semanticRequest.url.encodedPath.endsWith("/resolve")
            ) {
                throw ApiException("ONLINE_NETWORK_REQUIRED", "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u6682\u65f6\u4e0d\u80fd\u63d0\u4ea4\u4e1a\u52a1", 409, null)
            }

            // Only paths with a transfer stage report progress
            val transferToken = ImageTransferProgress.stage(semanticRequest.url.encodedPath)?.let { ImageTransferProgress.begin(it) }
            try {
                val response = if (protected && transport.onlineRecovery != null) {
                    transport.onlineRecovery!!.executeHttp(
                        semanticRequest,
                        transport.progressListener(),
                        { request -> transport.executeBufferedWithReadRetry(request) }
                    )
                } else {
                    transport.executeBufferedWithReadRetry(semanticRequest)
                }

                if (response.isSuccessful) {
                    try {
                        // A body that fails to decode becomes ApiResponseException, which the
                        // catch below rethrows untouched.
                        return@withContext transport.json.decodeFromString<ApiEnvelope<PurchaseReceiptPaymentLedgerPayload>>(response.body).data
                    } catch (e: SerializationException) {
                        throw ApiResponseException(e)
                    }
                }
                // An unparseable error body gives null, so the code falls back to the status. For
                // example, 503 gives HTTP_503.
                val error = try {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                } catch (e: Throwable) {
                    null
                }
                throw ApiException(error?.error?.code ?: "HTTP_${response.code}", error?.error?.message ?: "\u670d\u52a1\u5668\u8fd4\u56de\u5f02\u5e38\u7ed3\u679c", response.code, error?.requestId ?: response.requestId, error?.error?.details?.openTaskCount, error?.error?.details?.paymentMethod, error?.error?.details?.requiredAmount, error?.error?.details?.availableAmount, response.retryAfterMillis)
            } catch (e: ApiException) {
                // A busy or lost interlock clears the payment window token, except on the lock
                // endpoint itself.
                if (e.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !semanticRequest.url.encodedPath.endsWith("/purchase-payment-lock")) {
                    PaymentWindowToken.reject()
                }
                if (protected) {
                    transport.cancellationBoundary?.rejected(cancellationGuardClaim, e)
                }
                throw e
            } catch (e: ApiResponseException) {
                throw e
            } catch (e: IOException) {
                // Rethrows cancellation instead of reporting it as a network error.
                coroutineContext.ensureActive()
                throw ApiNetworkException(e)
            } finally {
                // Ends progress on every exit path. The token is null when the path has no
                // transfer stage.
                ImageTransferProgress.end(transferToken)
            }
        }
}
