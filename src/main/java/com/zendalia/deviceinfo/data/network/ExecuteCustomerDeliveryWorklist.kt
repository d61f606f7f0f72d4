/*
 * Sends one request built by the caller and returns the data of a customer delivery worklist
 * envelope from a successful reply. Protected calls first register with the cancellation boundary,
 * then get a bearer token and interlock headers, and run through online recovery with token
 * refresh when it is configured. Failures come out as ApiException with server error details,
 * ApiResponseException for an undecodable success body, or ApiNetworkException for IO errors.
 * Image transfer progress starts before sending and ends in finally on every path.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun executeCustomerDeliveryWorklist(
    scope: CoroutineScope,
    protectedCall: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): CustomerDeliveryWorklistPayload {
        // The boundary sees the path before any auth headers are added, and the identity it
        // returns is handed back to rejected when an ApiException is caught.
        val cancellationIdentity = if (protectedCall) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (protectedCall) {
            // A missing token fails with code 401 before any network traffic.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
            builder.header("Authorization", "Bearer $token")
                .header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // The request is blocked only when all of these hold: the call is protected, recovery is
        // set, the request is not a business read, the network state is not true (null counts as
        // offline), and the path does not end in /resolve.
        if (
            protectedCall &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            OnlineNetworkState.available.value != true &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
        }
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        val transferProgress = transferStage?.let { ImageTransferProgress.begin(it) }
        return try {
            // The inner lambda executes whatever request recovery passes to it, not necessarily
            // the original.
            val response = if (protectedCall && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<CustomerDeliveryWorklistPayload>()),
                ) { activeRequest ->
                    transport.executeBufferedWithReadRetry(activeRequest)
                }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                val envelope = try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(CustomerDeliveryWorklistPayload.serializer()),
                        response.body,
                    )
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
                envelope.data
            } else {
                // An unreadable error body is ignored. A 503 then becomes code HTTP_503, and the
                // request id comes from the response.
                val envelope = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                throw ApiException(
                    envelope?.error?.code ?: "HTTP_${response.code}",
                    envelope?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    envelope?.requestId ?: response.requestId,
                    envelope?.error?.details?.openTaskCount,
                    envelope?.error?.details?.paymentMethod,
                    envelope?.error?.details?.requiredAmount,
                    envelope?.error?.details?.availableAmount,
                    response.retryAfterMillis,
                )
            }
        } catch (error: ApiException) {
            // Interlock failures drop the payment window token, except on the lock endpoint
            // itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protectedCall) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // This throws if the scope was cancelled, so an IO error caused by cancellation
            // surfaces as cancellation, not as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(transferProgress)
        }
    }
