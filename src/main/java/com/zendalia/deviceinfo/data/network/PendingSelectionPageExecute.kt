/*
 * Sends one pending-selection page request through EggApiTransport and returns the decoded
 * payload. Protected calls register with the cancellation boundary, attach a bearer token and a
 * payment-window binding, and go through online recovery when it is configured. Every call gets
 * device context and fixed headers. Success bodies are decoded from an ApiEnvelope, error bodies
 * become ApiException, and I/O failures become ApiNetworkException. Image-transfer progress is
 * started before the call and always ended afterwards.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

private class PendingSelectionPageExecute(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
        suspend fun execute(scope: CoroutineScope): PendingSelectionPagePayload {
            // The path comes from a throwaway build made before any headers are added. identity
            // stays null for unprotected calls or when no boundary exists, and it is only used
            // again when the request is rejected.
            val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
            if (isProtected) {
                // A missing token fails with a 401 before the try block, so no boundary rejection
                // is reported for it.
                val token = transport.tokenStore.load()
                    ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
                builder.header("Authorization", "Bearer $token")
                builder.header("X-Payment-Interlock-Protocol", "1")
                PaymentWindowToken.bind(builder)
            }
            attachSupportDeviceContext(builder, transport.deviceContextProvider)
            val request = builder
                .header("Accept", "application/json")
                .header("X-Employee-Access-Protocol", "1")
                .header("Cache-Control", "no-store")
                .build()
            // Offline guard: a protected non-read request made while the network flag is false
            // fails locally with 409, unless its path ends in "/resolve". Reads, and calls without
            // online recovery, still go out.
            if (isProtected && transport.onlineRecovery != null &&
                !request.method.isBusinessReadRequest(request.url.encodedPath) &&
                !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")
            ) {
                throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
            }
            val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
            val transferLease = progressStage?.let(ImageTransferProgress::begin)
            return try {
                // Online recovery gets the request, a decoder for the same payload type and a
                // preview fetcher. When it is absent or returns null, the buffered call with read
                // retry is used directly.
                val response = if (isProtected) {
                    transport.onlineRecovery?.executeHttp(
                        request,
                        { body ->
                            transport.json.decodeFromString(
                                ApiEnvelope.serializer(PendingSelectionPagePayload.serializer()),
                                body,
                            ).data
                        },
                        PendingSelectionPreviewFetch(transport),
                    ) ?: transport.executeBufferedWithReadRetry(request)
                } else transport.executeBufferedWithReadRetry(request)
                if (response.isSuccessful) {
                    try {
                        transport.json.decodeFromString(
                            ApiEnvelope.serializer(PendingSelectionPagePayload.serializer()),
                            response.body,
                        ).data
                    } catch (error: SerializationException) {
                        throw ApiResponseException(error)
                    }
                } else {
                    // An unparseable error body gives null, so the code falls back to
                    // HTTP_<status>, the generic message and the response's own request id.
                    val errorEnvelope = runCatching {
                        transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                    }.getOrNull()
                    val error = errorEnvelope?.error
                    throw ApiException(
                        code = error?.code ?: "HTTP_${response.code}",
                        message = error?.message ?: "服务器返回异常结果",
                        statusCode = response.code,
                        requestId = errorEnvelope?.requestId ?: response.requestId,
                        openTaskCount = error?.details?.openTaskCount,
                        paymentMethod = error?.details?.paymentMethod,
                        requiredAmount = error?.details?.requiredAmount,
                        availableAmount = error?.details?.availableAmount,
                        retryAfterMillis = response.retryAfterMillis,
                    )
                }
            } catch (error: ApiResponseException) {
                // Malformed responses pass through unchanged.
                throw error
            } catch (error: ApiException) {
                // A busy or lost interlock clears the payment window token, except on the
                // lock-acquiring path itself.
                if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !request.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
                throw error
            } catch (error: IOException) {
                // If the scope was cancelled, this throws its cancellation instead, so a cancelled
                // call is not reported as a network failure.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(error)
            } finally {
                // Runs on every outcome. transferLease is null when the path has no progress
                // stage.
                ImageTransferProgress.end(transferLease)
            }
        }
}
