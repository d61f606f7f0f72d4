/*
 * Sends a customer delivery deposit deduction request and returns the decoded work item, or throws
 * a typed exception. Protected calls first register with the cancellation boundary, then get the
 * stored token and payment interlock headers. They are refused while offline, unless the request
 * is a read or a resolve path. When online recovery is configured, it runs the request; otherwise
 * the request goes straight to the buffered executor with read retry. Image transfer progress is
 * opened for matching paths and always closed in the finally block.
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
 * Sends the prepared deposit deduction request and decodes the returned work item.
 * Protected calls get the stored token, payment interlock headers and cancellation tracking.
 */
internal suspend fun CoroutineScope.deductCustomerDeliveryDepositPost(
    protected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): CustomerDeliveryWorkItemPayload {
    // The identity is taken from the URL path before any headers are added, and it is handed back
    // to the boundary only if an ApiException is caught.
    val identity = if (protected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // A missing token throws with status 401 before any network use, so the cancellation
        // boundary is never told of that rejection.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "\u8bf7\u5148\u767b\u5f55", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Writes need the network unless they only resolve an earlier submission.
    if (protected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u6682\u65f6\u4e0d\u80fd\u63d0\u4ea4\u4e1a\u52a1",
            409,
            null,
        )
    }
    // Progress is tracked only when the path maps to a stage; otherwise the token is null and
    // still passed to end.
    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    val progressToken = if (stage != null) ImageTransferProgress.begin(stage) else null
    try {
        // Recovery may save a refreshed token and replays its recovered request through the same
        // buffered executor.
        val response = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<CustomerDeliveryWorkItemPayload>()),
                { recoveredRequest -> transport.executeBufferedWithReadRetry(recoveredRequest) },
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // If the error body is not a valid envelope, the code becomes HTTP_ plus the status,
            // for example HTTP_502, and the request id comes from the response.
            val envelope = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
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
        // Decode errors in a successful response become ApiResponseException, which the catch
        // below rethrows unchanged rather than treating as a network failure.
        return try {
            transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(response.body).data
        } catch (e: SerializationException) {
            throw ApiResponseException(e)
        }
    } catch (e: ApiException) {
        // Busy or lost interlock codes reject the payment window token, except when the failing
        // call was the lock request itself.
        if (e.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            transport.cancellationBoundary?.rejected(identity, e)
        }
        throw e
    } catch (e: ApiResponseException) {
        throw e
    } catch (e: IOException) {
        // If the coroutine was cancelled, this throws the cancellation instead of wrapping the
        // IOException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(e)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
