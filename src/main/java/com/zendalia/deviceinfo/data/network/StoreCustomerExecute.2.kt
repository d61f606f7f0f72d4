/*
 * Runs one store-customer API call from a prepared Request.Builder and returns the decoded
 * payload. For protected calls it first registers with the cancellation boundary, then adds bearer
 * and payment-interlock headers, and sends the request through online recovery when one is
 * configured. Otherwise it uses the transport's buffered execution with read retry. A non-success
 * response becomes an ApiException built from the error envelope, and on the way out the payment
 * window token and the boundary are told of the rejection. Image-transfer progress is started
 * before the call and always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class StoreCustomerExecute(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) : suspend (CoroutineScope) -> StoreCustomerPayload {
    override suspend fun invoke(scope: CoroutineScope): StoreCustomerPayload {
        // Stays null for unprotected calls or when no boundary is configured, and is later handed
        // to rejected() as is.
        var boundaryIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            transport.cancellationBoundary?.let {
                // The builder is built here only to read the URL path; it is built again below
                // after the headers are added.
                boundaryIdentity = it.beforeRequest(
                    builder.build().url.encodedPath
                )
            }
        }
        if (isProtected) {
            // A missing token fails with a 401 ApiException before any network work starts.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
        // Applies only to protected calls with online recovery configured. A request that
        // isBusinessReadRequest does not accept, sent while OnlineNetworkState.available is false
        // and with a path not ending in /resolve, fails here with 409 before any transfer progress
        // begins.
        val sensitiveOnlineWrite = isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        if (sensitiveOnlineWrite) {
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                409,
                null
            )
        }
        // Progress token for image uploads; null when the path has no transfer stage.
        val transferToken = ImageTransferProgress.stage(request.url.encodedPath)
            ?.let(ImageTransferProgress::begin)
        // The transfer token is obtained before the try, so finally always ends it, even when the
        // token is null.
        try {
            val onlineRecovery = transport.onlineRecovery
            // Only protected calls with online recovery use executeHttp, which gets a body reader
            // and a buffered-request function to run the call itself.
            val response = if (isProtected && onlineRecovery != null) {
                onlineRecovery.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<StoreCustomerPayload>()),
                    ReadRetryExecutor(transport)
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // A failed error-body decode yields null, so fallbacks apply: a 503 with a
                // non-JSON body gives code "HTTP_503", the generic message, and the response's own
                // requestId.
                val envelope = runCatching {
                    transport.json.decodeFromString(
                        ApiErrorEnvelope.serializer(),
                        response.body
                    )
                }.getOrNull()
                throw ApiException(
                    envelope?.error?.code ?: "HTTP_${response.code}",
                    envelope?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    envelope?.requestId ?: response.requestId,
                    envelope?.error?.details?.openTaskCount,
                    envelope?.error
                        ?.details
                        ?.paymentMethod,
                    envelope?.error
                        ?.details
                        ?.requiredAmount,
                    envelope?.error
                        ?.details
                        ?.availableAmount,
                    response.retryAfterMillis
                )
            }
            val decoded = try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(StoreCustomerPayload.serializer()),
                    response.body
                )
            } catch (throwable: SerializationException) {
                // Malformed success bodies surface as ApiResponseException, which the catch below
                // rethrows without touching the payment window token or the boundary.
                throw ApiResponseException(throwable)
            }
            return decoded.data
        } catch (throwable: ApiException) {
            // Interlock busy or lost errors reject the payment window token, except when the
            // failing call is the purchase-payment-lock endpoint itself.
            if (setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(throwable.code) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(
                    boundaryIdentity,
                    throwable
                )
            }
            throw throwable
        } catch (throwable: ApiResponseException) {
            throw throwable
        } catch (throwable: IOException) {
            // If the scope was cancelled, this throws cancellation instead, so an IOException
            // caused by cancellation is not reported as ApiNetworkException.
            scope.ensureActive()
            throw ApiNetworkException(throwable)
        } finally {
            ImageTransferProgress.end(transferToken)
        }
    }
}
