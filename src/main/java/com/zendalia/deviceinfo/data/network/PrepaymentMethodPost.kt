/*
 * Sends a prepared request and decodes its envelope into a PurchaseEmptyBoxReleaseResultPayload.
 * When protected, it takes a cancellation lease, adds the bearer token and interlock headers, may
 * refuse to send while offline, and routes the call through onlineRecovery if one exists. Failed
 * responses become ApiException carrying the error-envelope details, an undecodable body becomes
 * ApiResponseException, and IOException becomes ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.prepaymentMethodPost(
    protected: Boolean,
    builder: Request.Builder,
): PurchaseEmptyBoxReleaseResultPayload = coroutineScope {
    // The lease is taken before any headers are added, and the builder is built once here only to
    // read its encoded path.
    val mutationLease: CancellationNetworkIdentity? = if (protected) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }

    if (protected) {
        // With no stored token, a 401 ApiException is thrown before any request is sent.
        val token = tokenStore.load()
            ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    builder.header("Accept", "application/json")
    builder.header("X-Employee-Access-Protocol", "1")
    builder.header("Cache-Control", "no-store")
    val protectedRequest = builder.build()
    // Offline mutations are refused, but business reads and paths ending in "/resolve" still go
    // through, as do all unprotected calls.
    if (protected && onlineRecovery != null &&
        !isBusinessReadRequest(protectedRequest.method, protectedRequest.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !protectedRequest.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null,
        )
    }
    // The stage is null for paths without progress tracking, and end in the finally block receives
    // that null.
    val listStage = ImageTransferProgress.stage(protectedRequest.url.encodedPath)
    val listProgressStage = listStage?.let { ImageTransferProgress.begin(it) }

    try {
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                protectedRequest,
                ApiEnvelopeDecoder(this@prepaymentMethodPost, typeOf<PurchaseEmptyBoxReleaseResultPayload>()),
            ) { recoveredRequest ->
                executePrepaymentRequest(recoveredRequest)
            }
        } else {
            executePrepaymentRequest(protectedRequest)
        }

        if (!response.isSuccessful) {
            // runCatching lets non-JSON error bodies fall back to defaults; for example, a 503
            // with an HTML body yields the code "HTTP_503" and the header requestId.
            val error = runCatching {
                json.decodeFromString<ApiErrorEnvelope>(response.body)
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

        return@coroutineScope try {
            json.decodeFromString<ApiEnvelope<PurchaseEmptyBoxReleaseResultPayload>>(response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Interlock errors invalidate the payment window token, except when the failing call is
        // the lock endpoint itself.
        if (error.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST"
            ) && !protectedRequest.url.encodedPath.endsWith("/purchase-payment-lock")
        ) PaymentWindowToken.reject()
        if (protected) {
            // The boundary gets the same lease taken before sending, which may be null.
            cancellationBoundary?.rejected(mutationLease, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws CancellationException, so a cancellation is
        // not reported as a network failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(listProgressStage)
    }
}
