/*
 * Sends a store pending-collection return-refund request through the transport and returns the
 * decoded mutation payload. Protected calls register with the cancellation boundary and carry the
 * stored bearer token and the payment window binding. When online recovery exists and the network
 * is down, they are refused unless the request is a read or targets a resolve path. Protected
 * calls then run through the recovery executor. Successful bodies decode as an envelope, error
 * bodies become ApiException with server details, and I/O failures become ApiNetworkException.
 * Image-transfer progress opened for the path is ended in every case.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.postStorePendingCollectionReturnRefund(
    isProtected: Boolean,
    builder: Request.Builder,
): StorePendingCollectionMutationResponse {
    // The boundary identity is captured before any headers are added and is handed back on
    // rejection, so the boundary can match the failed request; unprotected calls keep it null.
    val cancellationBoundaryIdentity = if (isProtected) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token fails before any network traffic, with HTTP code 401.
        val access = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        builder.header("Authorization", "Bearer $access")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    val requestPath = request.url.encodedPath
    // The offline guard applies only when recovery is configured; paths ending in "/resolve" and
    // requests isBusinessReadRequest accepts still proceed while offline.
    if (isProtected && onlineRecovery != null && !isBusinessReadRequest(request.method, requestPath) &&
        !OnlineNetworkState.available.value &&
        !requestPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
        )
    }
    // Null when the path has no transfer stage, so the finally block receives null for ordinary
    // requests.
    val transferToken = ImageTransferProgress.stage(requestPath)?.let { stage ->
        ImageTransferProgress.begin(stage)
    }
    try {
        val response: BufferedApiResponse = if (isProtected && onlineRecovery != null) {
            // Recovery is given its own decode check for successful bodies and retries through the
            // same buffered read-retry call.
            onlineRecovery!!.executeHttp(
                request,
                // Validates that a successful body decodes as the expected envelope.
                { body ->
                    json.decodeFromString(
                        ApiEnvelope.serializer(StorePendingCollectionMutationResponse.serializer()),
                        body,
                    ).data
                },
                { retryRequest -> executeBufferedWithReadRetry(retryRequest) },
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            val envelope = try {
                json.decodeFromString(
                    ApiEnvelope.serializer(StorePendingCollectionMutationResponse.serializer()),
                    response.body,
                )
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
            return envelope.data
        }
        // An unparseable error body is ignored: the code falls back to, for example, "HTTP_500",
        // and the request id falls back to the response's own.
        val error = runCatching {
            json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
        }.getOrNull()
        throw ApiException(
            code = error?.error?.code ?: "HTTP_${response.code}",
            message = error?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = error?.requestId ?: response.requestId,
            openTaskCount = error?.error?.details?.openTaskCount,
            paymentMethod = error?.error?.details?.paymentMethod,
            requiredAmount = error?.error?.details?.requiredAmount,
            availableAmount = error?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (error: ApiException) {
        // Interlock failures drop the payment window token, except on the purchase-payment-lock
        // path itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !requestPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            cancellationBoundary?.rejected(cancellationBoundaryIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        // Decode failures are rethrown as they are, skipping the interlock and boundary handling
        // above.
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws the cancellation instead of wrapping the I/O
        // error.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
