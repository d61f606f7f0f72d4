/*
 * Sends one HTTP request for information values and returns the decoded data payload, turning
 * failures into ApiException, ApiResponseException or ApiNetworkException. For protected calls it
 * takes a cancellation identity, adds bearer and interlock headers, refuses non-read calls while
 * offline except resolve paths, and sends through onlineRecovery, which checks a recovered body.
 * Image transfer progress begins before sending and is always ended in finally. An ApiException
 * may reject the payment window token and is reported to the cancellation boundary before being
 * rethrown.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.InformationValuesResponse
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.reflect.typeOf
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.informationValuesExecute(
    protected: Boolean,
    request: Request.Builder,
): InformationValuesResponse {
    return coroutineScope {
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (protected) {
            // The identity is taken before auth headers are added and is later handed to rejected
            // when an ApiException ends the call; it stays null for unprotected calls or when no
            // boundary is set.
            cancellationIdentity = cancellationBoundary?.beforeRequest(request.build().url.encodedPath)
        }
        if (protected) {
            // A missing token throws a 401 ApiException before any network work; it is raised
            // outside the try, so the cancellation boundary is not told.
            val accessToken = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            request.header("Authorization", "Bearer $accessToken")
            request.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(request)
        }
        attachSupportDeviceContext(request, deviceContextProvider)
        request
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")

        // Built once so the offline check, progress stage and send all see the same headers and
        // path.
        val httpRequest = request.build()
        // Writes are refused while offline, except for resolve calls.
        if (protected &&
            onlineRecovery != null &&
            !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath)
        ) {
            // Example: a non-read protected call to a path ending "/resolve" still goes out while
            // offline; any other such call throws 409 here.
            if (!OnlineNetworkState.available.value &&
                !httpRequest.url.encodedPath.endsWith("/resolve")
            ) {
                throw ApiException(
                    "ONLINE_NETWORK_REQUIRED",
                    "网络不可用，暂时不能提交业务",
                    409,
                    null,
                )
            }
        }
        val httpOperation = ImageTransferProgress.stage(httpRequest.url.encodedPath)
        // begin runs only when stage returned an operation; end in finally receives the token even
        // when it is null.
        val httpToken = httpOperation?.let(ImageTransferProgress::begin)
        try {
            val response = if (protected && onlineRecovery != null) {
                onlineRecovery!!.executeHttp(
                    httpRequest,
                    ApiEnvelopeDecoder(this@informationValuesExecute, typeOf<InformationValuesResponse>()),
                    { retryRequest -> executeBufferedWithReadRetry(retryRequest) },
                )
            } else {
                executeBufferedWithReadRetry(httpRequest)
            }
            if (!response.isSuccessful) {
                // The error body is decoded leniently; if it is not a valid envelope, the code
                // becomes HTTP_<status>, for example HTTP_503.
                val envelope = runCatching {
                    json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                val error = envelope?.error
                throw ApiException(
                    code = error?.code ?: "HTTP_${response.code}",
                    message = error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = envelope?.requestId ?: response.requestId,
                    openTaskCount = error?.details?.openTaskCount,
                    paymentMethod = error?.details?.paymentMethod,
                    requiredAmount = error?.details?.requiredAmount,
                    availableAmount = error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            return@coroutineScope try {
                json.decodeFromString<ApiEnvelope<InformationValuesResponse>>(response.body).data
            } catch (cause: SerializationException) {
                throw ApiResponseException(cause)
            }
        } catch (cause: ApiException) {
            // Interlock errors reject the window token, except on the lock endpoint itself.
            if (cause.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protected) cancellationBoundary?.rejected(cancellationIdentity, cause)
            throw cause
        } catch (cause: ApiResponseException) {
            throw cause
        } catch (cause: IOException) {
            // Rethrows cancellation if the coroutine was cancelled, so a cancelled call is not
            // reported as a network error.
            ensureActive()
            throw ApiNetworkException(cause)
        } finally {
            ImageTransferProgress.end(httpToken)
        }
    }
}
