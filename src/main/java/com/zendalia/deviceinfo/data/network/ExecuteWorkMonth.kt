/*
 * Sends one HTTP request through the transport and decodes the body as an EmployeeWorkMonth inside
 * an API envelope. Protected calls register with the cancellation boundary, add bearer and
 * interlock headers, can be refused while offline, and go through online recovery when it is
 * configured. Error responses become ApiException, and I/O failures become ApiNetworkException.
 * Image transfer progress always ends in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

private suspend fun EggApiTransport.executeWorkMonth(
    coroutineScope: CoroutineScope,
    protected: Boolean,
    requestBuilder: Request.Builder,
): EmployeeWorkMonth {
    val cancellationIdentity = if (protected) {
        // The identity comes from the path alone, before any headers are added. It is handed back
        // to rejected() if the call fails with an ApiException.
        cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        val token = tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "\u8bf7\u5148\u767b\u5f55", 401, null)
        requestBuilder.header("Authorization", "Bearer $token")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    requestBuilder.attachSupportDeviceContext(deviceContextProvider)
    val request = requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Protected writes need the network unless they only resolve state
    if (protected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        // This refusal is thrown before progress tracking begins, so no progress id is left open.
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u6682\u65f6\u4e0d\u80fd\u63d0\u4ea4\u4e1a\u52a1",
            409,
            null,
        )
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // The id stays null for paths with no transfer stage, and end() in finally receives that null.
    val requestProgressId: String? = transferStage?.let { ImageTransferProgress.begin(it) }
    return try {
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(this@executeWorkMonth, typeOf<EmployeeWorkMonth>()),
            ) { recoveredRequest ->
                executeBufferedWithReadRetry(recoveredRequest)
            }
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An unparsable error body is ignored. A 503 then yields code HTTP_503, and the
            // response's own request id is used.
            val envelope = runCatching {
                json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                envelope?.error?.code ?: "HTTP_${response.code}",
                envelope?.error?.message ?: "\u670d\u52a1\u5668\u8fd4\u56de\u5f02\u5e38\u7ed3\u679c",
                response.code,
                envelope?.requestId ?: response.requestId,
                envelope?.error?.details?.openTaskCount,
                envelope?.error?.details?.paymentMethod,
                envelope?.error?.details?.requiredAmount,
                envelope?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        }
        val employeeResponse = try {
            json.decodeFromString(
                ApiEnvelope.serializer(EmployeeWorkMonth.serializer()),
                response.body,
            ).data
        } catch (e: SerializationException) {
            // Wrapping decode errors keeps them out of the IOException branch below.
            throw ApiResponseException(e)
        }
        employeeResponse
    } catch (error: ApiException) {
        val paymentInterlockFailure =
            error.code == "PAYMENT_INTERLOCK_BUSY" ||
                error.code == "PAYMENT_INTERLOCK_LOST"
        // A busy or lost interlock reported by the purchase-payment-lock endpoint itself keeps the
        // window token. The same failure on any other path rejects it.
        val current = !request.url.encodedPath.endsWith("/purchase-payment-lock")
        if (paymentInterlockFailure && current) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        // Malformed responses are not reported as network failures
        throw error
    } catch (error: IOException) {
        // If the scope was cancelled, this rethrows the cancellation instead of reporting a
        // network failure.
        coroutineScope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(requestProgressId)
    }
}
