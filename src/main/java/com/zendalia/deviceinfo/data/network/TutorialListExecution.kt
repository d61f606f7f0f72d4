/*
 * Sends one tutorial-list request through the API transport and decodes the JSON envelope into a
 * TutorialPage. Protected calls first register with the cancellation boundary, then add the stored
 * bearer token, the interlock header and the payment-window binding, and are refused up front when
 * online recovery is configured, the network is down and the request is not a business read. Error
 * responses become ApiException values, and IO failures become ApiNetworkException. Image transfer
 * progress begun before the call is ended in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.executeTutorialList(
    scope: CoroutineScope,
    protected: Boolean,
    builder: Request.Builder,
): TutorialPage {
    // Kept outside the try so a later rejection is reported against the same identity; it stays
    // null for unprotected calls.
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (protected) {
        // The builder is built here only to read the path, before any headers are added.
        cancellationIdentity = cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (protected) {
        val token = tokenStore.load() ?: throw ApiException(
            "UNAUTHORIZED",
            "请先登录",
            401,
            null,
        )
        builder.header("Authorization", "Bearer $token")
            .header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val actualRequest = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store").build()
    val path = actualRequest.url.encodedPath
    // Paths ending in "/resolve" and requests that isBusinessReadRequest accepts still proceed
    // offline; any other protected request fails here with status 409.
    if (protected && onlineRecovery != null && !isBusinessReadRequest(actualRequest.method, path) && !OnlineNetworkState.available.value && !path.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // Failures above are thrown before any transfer progress or cancellation tracking starts.
    val transferRequest = ImageTransferProgress.stage(actualRequest.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        val response = if (protected && onlineRecovery != null) {
            // The recovery executor is used only for protected calls; every other call takes the
            // buffered read-retry path.
            onlineRecovery!!.executeHttp(actualRequest, ApiEnvelopeDecoder(this@executeTutorialList, typeOf<TutorialPage>()), ReadRetryExecutor(this@executeTutorialList))
        } else executeBufferedWithReadRetry(actualRequest)
        if (response.isSuccessful) {
            return try {
                json.decodeFromString(
                    ApiEnvelope.serializer(TutorialPage.serializer()),
                    response.body,
                ).data
            } catch (exception: SerializationException) {
                // Caught by the first handler below and rethrown unchanged, so it skips the
                // interlock and cancellation handling.
                throw ApiResponseException(exception)
            }
        }
        // An unparsable error body yields null, so the fields fall back. For example, a 502 with a
        // non-JSON body produces code "HTTP_502" and the generic message.
        val parsedError = runCatching {
            json.decodeFromString(
                ApiErrorEnvelope.serializer(),
                response.body,
            )
        }.getOrNull()
        throw ApiException(
            code = parsedError?.error?.code ?: "HTTP_${response.code}",
            message = parsedError?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = parsedError?.requestId ?: response.requestId,
            openTaskCount = parsedError?.error?.details?.openTaskCount,
            paymentMethod = parsedError?.error?.details?.paymentMethod,
            requiredAmount = parsedError?.error?.details?.requiredAmount,
            availableAmount = parsedError?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (exception: ApiResponseException) {
        // Response errors pass through instead of being reported as network failures.
        throw exception
    } catch (exception: IOException) {
        // If the scope was cancelled, ensureActive throws cancellation instead of a network error.
        scope.coroutineContext.ensureActive(); throw ApiNetworkException(exception)
    } catch (exception: ApiException) {
        // Interlock busy or lost triggers PaymentWindowToken.reject(), except on the
        // purchase-payment-lock request itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !actualRequest.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        // This includes the ApiException built above from a non-success response.
        if (protected) cancellationBoundary?.rejected(cancellationIdentity, exception)
        throw exception
    } finally { ImageTransferProgress.end(transferRequest) }
}
