/*
 * Sends one POST through the shared transport and decodes the reply into an OperatingLossRecord.
 * For protected calls it first registers the request path with the cancellation boundary, requires
 * a stored token and adds auth and payment-interlock headers. It then adds device context and
 * fixed headers before building the final request. Failures map to typed exceptions: non-2xx
 * replies become ApiException, bad bodies become ApiResponseException and IO errors become
 * ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class EggApiCoreClientCreateOperatingLossPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): OperatingLossRecord {
        val isProtected = isProtected
        val token: String
        var builtRequest: Request
        // The identity comes from a provisional build of the builder, so it reflects the path
        // before any auth headers are added.
        var identity =
            if (isProtected) transport.cancellationBoundary?.beforeRequest(
                builder.build()
                    .url.encodedPath
            ) else null
        if (isProtected) {
            // A missing token fails with 401 "UNAUTHORIZED" before any network call is made.
            token = transport.tokenStore.load()
                ?: throw ApiException(
                    "UNAUTHORIZED",
                    "请先登录",
                    401,
                    null
                )
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(
            builder,
            transport.deviceContextProvider
        )
        builtRequest = builder.header(
            "Accept",
            "application/json"
        ).header(
            "X-Employee-Access-Protocol",
            "1"
        ).header(
            "Cache-Control",
            "no-store"
        ).build()
        // A protected request that is not classed as a business read fails with 409
        // ONLINE_NETWORK_REQUIRED while offline, but only when onlineRecovery exists and the path
        // does not end in "/resolve".
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !builtRequest.method.isBusinessReadRequest(builtRequest.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !builtRequest.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val imageTransferStage = ImageTransferProgress.stage(builtRequest.url.encodedPath)
        val imageTransferOperation = imageTransferStage?.let(ImageTransferProgress::begin)
        return try {
            try {
                val response = if (isProtected) {
                    // If onlineRecovery is null, or executeHttp returns null, the elvis falls back
                    // to direct buffered execution.
                    transport.onlineRecovery?.executeHttp(
                        builtRequest,
                        ApiEnvelopeDecoder(transport, typeOf<OperatingLossRecord>()),
                        transport::executeBufferedWithReadRetry,
                    ) ?: transport.executeBufferedWithReadRetry(builtRequest)
                } else {
                    transport.executeBufferedWithReadRetry(builtRequest)
                }
                if (!response.isSuccessful) {
                    // runCatching keeps an unparseable error body from hiding the HTTP failure.
                    // The fields then fall back, for example to code "HTTP_502" and the response's
                    // own request id.
                    val errorObject = runCatching {
                        transport.json.decodeFromString(
                            ApiErrorEnvelope.serializer(),
                            response.body,
                        )
                    }.getOrNull()
                    throw ApiException(
                        code = errorObject?.error?.code ?: "HTTP_${response.code}",
                        message = errorObject?.error?.message ?: "服务器返回异常结果",
                        statusCode = response.code,
                        requestId = errorObject?.requestId ?: response.requestId,
                        openTaskCount = errorObject?.error?.details?.openTaskCount,
                        paymentMethod = errorObject?.error?.details?.paymentMethod,
                        requiredAmount = errorObject?.error?.details?.requiredAmount,
                        availableAmount = errorObject?.error?.details?.availableAmount,
                        retryAfterMillis = response.retryAfterMillis,
                    )
                }
                try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(OperatingLossRecord.serializer()),
                        response.body,
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            } catch (error: ApiException) {
                // A busy or lost interlock rejects the payment window token, except on the lock
                // endpoint itself. The boundary is then told of the rejection, and the error is
                // rethrown.
                if (
                    error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !builtRequest.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
                throw error
            } catch (error: ApiResponseException) {
                throw error
            } catch (error: IOException) {
                // If the scope was cancelled, this throws the cancellation instead of wrapping the
                // IO error as ApiNetworkException.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(error)
            }
        } finally {
            // This runs on every exit path; it receives null when the path has no image-transfer
            // stage.
            ImageTransferProgress.end(imageTransferOperation)
        }
    }
}
