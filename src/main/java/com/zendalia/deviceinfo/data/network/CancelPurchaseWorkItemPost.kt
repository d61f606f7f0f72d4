/*
 * Sends a purchase-cancellation request and returns the decoded payload, turning every failure
 * into one of the API exception types. For protected calls it registers the request path with the
 * cancellation boundary, adds the stored bearer token and payment-interlock headers, and refuses
 * non-read writes while offline. It then runs the request through online recovery or a buffered
 * retry. On a non-success status it decodes an error envelope. On ApiException it may reject the
 * payment window token and always reports the rejection to the boundary.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.cancelPurchaseWorkItemPost(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): PurchaseCancellationResultPayload {
    // Captured before any header is added so the same identity can be handed to rejected() if the
    // call later fails; it is null for unprotected calls or when no boundary exists.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else null
    if (isProtected) {
        // A missing token throws here, outside the try block, so the boundary is not told of this
        // rejection.
        val latestToken = transport.tokenStore.load()
            ?: throw ApiException(
                "UNAUTHORIZED",
                "请先登录",
                401,
            )
        builder.header("Authorization", "Bearer $latestToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    val request = builder.build()
    // Only protected, non-read requests are blocked offline; for example, a protected POST whose
    // path ends in "/resolve" still goes out.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
        )
    }
    val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransferToken = imageTransferStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<PurchaseCancellationResultPayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // runCatching lets an unparsable body fall back to generic values, so a 503 with plain
            // text becomes code "HTTP_503".
            val structuredError = runCatching {
                transport.json.decodeFromString(
                    ApiErrorEnvelope.serializer(),
                    response.body,
                )
            }.getOrNull()
            throw ApiException(
                code = structuredError?.error?.code ?: "HTTP_${response.code}",
                message = structuredError?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = structuredError?.requestId ?: response.requestId,
                openTaskCount = structuredError?.error?.details?.openTaskCount,
                paymentMethod = structuredError?.error?.details?.paymentMethod,
                requiredAmount = structuredError?.error?.details?.requiredAmount,
                availableAmount = structuredError?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        // Wrapping the SerializationException sends it through the ApiResponseException branch,
        // which skips the interlock and boundary handling.
        return try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(PurchaseCancellationResultPayload.serializer()),
                response.body,
            )
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }.data
    } catch (error: ApiException) {
        // The lock endpoint itself is excluded, so its own interlock errors never reject the
        // window token.
        if (
            error.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST",
            ) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws the cancellation instead of reporting a
        // network error.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTransferToken)
    }
}
