/*
 * Sends a store customer group list request and turns the reply into a payload or a typed
 * exception. Protected calls first get a cancellation identity, then a bearer token and interlock
 * headers. They are refused while offline unless they are business reads or end in "/resolve", and
 * they run through online recovery when it is set. All other calls go straight to buffered
 * execution with read retry. On failure, the payment window token and cancellation boundary are
 * updated before rethrowing, and the image transfer stage always ends.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * 受保护请求在有断网恢复时交由其执行，其余请求直接走只读重试。
 */
internal suspend fun EggApiTransport.executeStoreCustomerGroups(
    protected: Boolean,
    builder: Request.Builder,
    scope: CoroutineScope,
): StoreCustomerGroupListPayload {
    // Stays null for unprotected calls or when no boundary is set, and is later handed to rejected
    // as is.
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (protected) {
        cancellationIdentity = cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (protected) {
        // A missing token throws 401 before any request is sent.
        val bearer = tokenStore.load()
            ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
        builder.header("Authorization", "Bearer $bearer")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // A local copy lets the null check below also cover the later executeHttp call.
    val onlineRecovery = onlineRecovery
    if (protected && onlineRecovery != null) {
        val requiresOnline = !isBusinessReadRequest(request.method, request.url.encodedPath)
        // For example, a non-read POST while offline fails with 409 before sending, but a path
        // ending in "/resolve" still goes through.
        if (requiresOnline && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
            throw ApiException(
                code = "ONLINE_NETWORK_REQUIRED",
                message = "网络不可用，暂时不能提交业务",
                statusCode = 409,
                requestId = null,
            )
        }
    }
    // Null when the path has no transfer stage; end receives it either way in finally.
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)

    try {
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery.executeHttp(
                request,
                ApiEnvelopeDecoder(this@executeStoreCustomerGroups, typeOf<StoreCustomerGroupListPayload>()),
                ReadRetryExecutor(this@executeStoreCustomerGroups),
            )
        } else {
            executeBufferedWithReadRetry(request)
        }

        // Decode errors are wrapped so the ApiResponseException branch rethrows them instead of
        // the IOException branch.
        return if (response.isSuccessful) {
            try {
                json.decodeFromString(
                    ApiEnvelope.serializer(StoreCustomerGroupListPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } else {
            // Parsing is best effort: a 503 with a non-JSON body yields code "HTTP_503" and the
            // generic message, and the request ID comes from the response.
            val apiError =
                runCatching {
                    json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
            throw ApiException(
                code = apiError?.error?.code ?: "HTTP_${response.code}",
                message = apiError?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = apiError?.requestId ?: response.requestId,
                openTaskCount = apiError?.error?.details?.openTaskCount,
                paymentMethod = apiError?.error?.details?.paymentMethod,
                requiredAmount = apiError?.error?.details?.requiredAmount,
                availableAmount = apiError?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
    } catch (error: ApiException) {
        // Interlock busy or lost drops the payment window token, except on the lock endpoint
        // itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        // 响应解析失败不按网络错误处理
        throw error
    } catch (error: IOException) {
        // If the scope was cancelled, this throws cancellation instead of ApiNetworkException.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferStage)
    }
}
