/*
 * Sends one employee-permissions request and returns the decoded payload, or throws a typed
 * exception. Protected calls register with the cancellation boundary, attach the bearer token and
 * payment-window headers, may be refused while offline, and go through online recovery when it is
 * configured. Non-success responses become ApiException, decode failures become
 * ApiResponseException, and IOExceptions become ApiNetworkException. Image-transfer tracking is
 * ended in finally on every path.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

private suspend fun EggApiTransport.executeEmployeePermissions(
  isProtected: Boolean,
  builder: Request.Builder,
): EmployeePermissionPayload {
  // The identity is taken from the encoded path before headers are added; unprotected calls hold
  // null and never notify the boundary.
  val cancellationIdentity = if (isProtected) {
    cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
  } else {
    null
  }
  if (isProtected) {
    // A missing token fails with a 401 ApiException before the try block, so the boundary's
    // rejected hook is not called for it.
    val token = tokenStore.load() ?: throw ApiException(
      code = "UNAUTHORIZED",
      message = "请先登录",
      statusCode = 401,
      requestId = null,
    )
    builder.header("Authorization", "Bearer $token")
    builder.header("X-Payment-Interlock-Protocol", "1")
    PaymentWindowToken.bind(builder)
  }
  builder.attachSupportDeviceContext(deviceContextProvider)
  val request = builder
    .header("Accept", "application/json")
    .header("X-Employee-Access-Protocol", "1")
    .header("Cache-Control", "no-store")
    .build()
  // Only protected, non-read requests are refused offline when recovery exists; paths ending in
  // /resolve still go out.
  if (
    isProtected &&
    onlineRecovery != null &&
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
  val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
  val transferId = transferStage?.let(ImageTransferProgress::begin)
  try {
    // Recovery gets the payload decoder plus the buffered retrying call as the lambda that
    // performs the request.
    val response = if (isProtected && onlineRecovery != null) {
      onlineRecovery!!.executeHttp(
        request,
        { responseBody ->
          json.decodeFromString(
            ApiEnvelope.serializer(EmployeePermissionPayload.serializer()),
            responseBody,
          ).data
        },
      ) { request -> executeBufferedWithReadRetry(request) }
    } else {
      executeBufferedWithReadRetry(request)
    }
    if (!response.isSuccessful) {
      // If the error body fails to parse, defaults apply: status 503 gives code HTTP_503, and
      // requestId comes from the response.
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
    }
    return try {
      json.decodeFromString(
        ApiEnvelope.serializer(EmployeePermissionPayload.serializer()),
        response.body,
      ).data
    } catch (exception: SerializationException) {
      throw ApiResponseException(exception)
    }
  } catch (exception: ApiException) {
    // Interlock busy or lost errors reset the payment window token, except on the lock endpoint
    // itself.
    if (
      exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
      !request.url.encodedPath.endsWith("/purchase-payment-lock")
    ) {
      PaymentWindowToken.reject()
    }
    if (isProtected) cancellationBoundary?.rejected(cancellationIdentity, exception)
    throw exception
  } catch (exception: ApiResponseException) {
    // Response decoding failures propagate unchanged, not as network errors.
    throw exception
  } catch (exception: IOException) {
    // A cancelled coroutine rethrows cancellation here instead of reporting a network failure.
    coroutineContext.ensureActive()
    throw ApiNetworkException(exception)
  } finally {
    // transferId is null when the path has no transfer stage, and end is still called.
    ImageTransferProgress.end(transferId)
  }
}
