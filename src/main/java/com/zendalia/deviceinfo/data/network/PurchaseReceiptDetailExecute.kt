/*
 * Sends one HTTP request whose success body is an ApiEnvelope holding a
 * PurchaseReceiptWorkItemPayload, and turns every failure into a typed exception. Protected
 * requests get a cancellation identity, a bearer token and payment-window headers, and are refused
 * while offline unless they are reads or end in "/resolve". Every request gets device context and
 * fixed protocol headers. Protected requests go through onlineRecovery when it is present; all
 * others use executeBufferedWithReadRetry. Image-transfer progress is started for matching paths
 * and is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal suspend fun CoroutineScope.purchaseReceiptDetailExecute(
    protectedRequest: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): PurchaseReceiptWorkItemPayload {
    val identity = if (protectedRequest) {
        // The builder is built here only to read its path, before any headers are added; the
        // resulting identity is handed back to rejected() on ApiException, and stays null for
        // unprotected requests.
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protectedRequest) {
        // A missing token fails with 401 before any network call or progress tracking starts.
        val token = transport.tokenStore.load()
            ?: throw ApiException(
                code = "UNAUTHORIZED",
                message = "请先登录",
                statusCode = 401,
                requestId = null,
            )
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)

    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Protected writes are refused while offline; reads and "/resolve" calls may still go out.
    if (protectedRequest &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null,
        )
    }
    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    val progressToken = stage?.let { ImageTransferProgress.begin(it) }

    try {
        // onlineRecovery is given a body decoder and the buffered executor as callbacks; its
        // response is then checked like a direct one.
        val response = if (protectedRequest && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                { body ->
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(PurchaseReceiptWorkItemPayload.serializer()),
                        body,
                    ).data
                },
                { raw -> transport.executeBufferedWithReadRetry(raw) },
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // If the error body cannot be parsed, error is null and the fallbacks apply, so a 503
            // yields code "HTTP_503" and uses the response's own request id.
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
        }

        // Serialization errors in a successful response are wrapped so callers see
        // ApiResponseException, which the catch below rethrows unchanged.
        return try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(PurchaseReceiptWorkItemPayload.serializer()),
                response.body,
            ).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // Interlock busy or lost errors clear the payment window token, except when they come from
        // the lock endpoint itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protectedRequest) transport.cancellationBoundary?.rejected(identity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of reporting the
        // IOException as ApiNetworkException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        // end is called even when progressToken is null because the path had no stage.
        ImageTransferProgress.end(progressToken)
    }
}
