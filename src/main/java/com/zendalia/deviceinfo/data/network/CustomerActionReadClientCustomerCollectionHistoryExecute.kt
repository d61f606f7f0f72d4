/*
 * Sends one customer collection history request and returns the decoded payload, or throws a typed
 * error. Protected calls register with the cancellation boundary, add bearer and payment-window
 * headers, and are blocked offline unless they are reads. With online recovery configured,
 * protected calls go through it; otherwise buffered execution with read retry runs directly. Image
 * transfer progress, once begun, is ended in every outcome.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.customerCollectionHistoryExecute(
  transport: EggApiTransport,
  isProtected: Boolean,
  builder: Request.Builder,
): CustomerCollectionHistoryPayload {
  val cancellationIdentity: CancellationNetworkIdentity? = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
  // A missing token throws a 401 ApiException before any network work; since this is outside the
  // try, the cancellation boundary is not told.
  if (isProtected) { val bearerToken = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null); builder.header("Authorization", "Bearer $bearerToken"); builder.header("X-Payment-Interlock-Protocol", "1"); PaymentWindowToken.bind(builder) }
  builder.attachSupportDeviceContext(transport.deviceContextProvider)
  val httpRequest = builder.header("Accept", "application/json").header("X-Employee-Access-Protocol", "1").header("Cache-Control", "no-store").build()
  val onlineRecovery = transport.onlineRecovery
  // For example, a protected non-read request made offline with recovery configured fails with
  // 409, unless its path ends with /resolve.
  if (isProtected && onlineRecovery != null && !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath) && !OnlineNetworkState.available.value && !httpRequest.url.encodedPath.endsWith("/resolve")) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
  val progressToken = ImageTransferProgress.stage(httpRequest.url.encodedPath)?.let(ImageTransferProgress::begin)
  try {
    // The recovery path validates the body before handing the response back
    val response = if (isProtected && onlineRecovery != null) onlineRecovery.executeHttp(httpRequest, { body -> transport.json.decodeFromString(ApiEnvelope.serializer(CustomerCollectionHistoryPayload.serializer()), body).data }, { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) })
    else transport.executeBufferedWithReadRetry(httpRequest)
    // Only a successful response is decoded; a malformed body becomes ApiResponseException, which
    // the later catch rethrows unchanged.
    if (response.isSuccessful) return try {
      transport.json.decodeFromString(ApiEnvelope.serializer(CustomerCollectionHistoryPayload.serializer()), response.body).data
    } catch (exception: SerializationException) { throw ApiResponseException(exception) }
    // An error body that fails to parse gives null, so the code falls back to HTTP_<status> and
    // the response's own request id.
    val errorEnvelope = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
    throw ApiException(errorEnvelope?.error?.code ?: "HTTP_${response.code}", errorEnvelope?.error?.message ?: "服务器返回异常结果", response.code, errorEnvelope?.requestId ?: response.requestId, errorEnvelope?.error?.details?.openTaskCount, errorEnvelope?.error?.details?.paymentMethod, errorEnvelope?.error?.details?.requiredAmount, errorEnvelope?.error?.details?.availableAmount, response.retryAfterMillis)
  } catch (error: ApiException) {
    // Busy or lost interlock errors drop the payment window token, except on the lock request
    // itself.
    if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
    if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
    throw error
  } catch (exception: ApiResponseException) { throw exception } catch (exception: IOException) { ensureActive(); throw ApiNetworkException(exception) } finally { ImageTransferProgress.end(progressToken) }
}
