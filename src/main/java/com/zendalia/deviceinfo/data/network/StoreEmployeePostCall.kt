/*
 * Sends one prepared request for a store employee job state and turns the reply into a
 * StoreJobEmployeeStatePayload or a typed exception. invoke adds headers to the held builder and
 * runs the request through the transport, wrapped by the online recovery helper when one is set.
 * Protected calls are announced to the cancellation boundary first and reported to it if rejected.
 * Any image transfer stage begun for the path is ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonElement
import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class StoreEmployeePostCall(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: okhttp3.Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): StoreJobEmployeeStatePayload {
        // The boundary sees only the builder's path before any headers are added, and the identity
        // it returns is kept for the rejection report below.
        val cancellationIdentity = if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (isProtected) {
            // A missing token fails before any network use, with a 401 ApiException.
            val accessToken = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, requestId = null)
            builder.header("Authorization", "Bearer $accessToken")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        builder.header("Accept", "application/json")
        builder.header("X-Employee-Access-Protocol", "1")
        builder.header("Cache-Control", "no-store")
        val request = builder.build()
        val protectedRecovery = transport.onlineRecovery
        // When recovery is configured, protected requests that isBusinessReadRequest does not
        // accept are refused while offline, unless the path ends in /resolve; for example a
        // protected POST with available false throws a 409 ONLINE_NETWORK_REQUIRED.
        if (
            isProtected &&
            protectedRecovery != null &&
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
        // begin runs only when stage returns a non-null value, so registeredStage may be null and
        // is passed to end as is.
        val registeredStage = stage?.let(ImageTransferProgress::begin)
        try {
            val response = if (isProtected && protectedRecovery != null) {
                protectedRecovery.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<JsonElement>())) {
                    transport.executeBufferedWithReadRetry(it)
                }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            val json = transport.json
            val payload = StoreJobEmployeeStatePayload.serializer()
            val envelope = ApiEnvelope.serializer(payload)
            val responseJson = response.body
            // A success body is decoded as an ApiEnvelope and only its data is returned; a
            // decoding failure becomes ApiResponseException.
            if (response.isSuccessful) {
                return try {
                    json.decodeFromString(
                        deserializer = envelope,
                        string = responseJson,
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            }
            // An error body that fails to parse yields null, so the fallbacks apply: a 502 with a
            // plain text body gives code HTTP_502, the generic message and the response's request
            // id.
            val errorEnvelope = runCatching {
                json.decodeFromString(ApiErrorEnvelope.serializer(), responseJson)
            }.getOrNull()
            throw ApiException(
                code = errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = errorEnvelope?.requestId ?: response.requestId,
                openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
                paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
                requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
                availableAmount = errorEnvelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        } catch (rejected: ApiException) {
            // Interlock busy or lost rejections call PaymentWindowToken.reject, except on the lock
            // purchase path itself.
            if (
                rejected.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST",
                ) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, rejected)
            }
            throw rejected
        } catch (error: ApiResponseException) {
            // Malformed responses are passed on unchanged, not reported as network failures.
            throw error
        } catch (error: IOException) {
            // A cancelled coroutine throws CancellationException here, so cancellation is not
            // reported as ApiNetworkException.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(registeredStage)
        }
    }
}
