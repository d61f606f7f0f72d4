/*
 * Sends one request through the transport and decodes the response into a store task temporary
 * balance list payload. Protected calls first register with the cancellation boundary, add bearer
 * and interlock headers, and are blocked offline when online recovery exists. Responses go through
 * recovery or buffered read retry, and failures become ApiException carrying details from the
 * error envelope.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.OnlineRequestRecovery
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

class StoreTaskTemporaryBalancesExecute(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) : suspend (CoroutineScope) -> StoreTaskTemporaryBalanceListPayload {
  override suspend fun invoke(scope: CoroutineScope): StoreTaskTemporaryBalanceListPayload {
    var cancellationIdentity: CancellationNetworkIdentity? = null
    // The identity is captured before any header is added, so a later ApiException can be reported
    // against it through rejected; it stays null when the call is unprotected or no boundary
    // exists.
    if (isProtected) cancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    if (isProtected) {
      val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
      builder.header("Authorization", "Bearer $token")
                  .header("X-Payment-Interlock-Protocol", "1")
      PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()

    // Protected business writes need the network when online recovery is active; "/resolve" is exempt.
    val code = request.method
    val path = request.url.encodedPath
    
    // Example: while offline, a protected POST to a path ending in /resolve still proceeds, but a
    // protected POST to any other path throws ONLINE_NETWORK_REQUIRED with status 409.
    if (isProtected && transport.onlineRecovery != null && !isBusinessReadRequest(code, path) && !OnlineNetworkState.available.value && !path.endsWith("/resolve")) {
      throw ApiException(code = "ONLINE_NETWORK_REQUIRED", message = "网络不可用，暂时不能提交业务", statusCode = 409)
    }
    // The value is null when the path has no stage, and the finally block ends the transfer on
    // every exit path.
    val startedTransfer = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
      // Recovery receives a decoder for the success body and a replay function that uses the same
      // buffered retry as unprotected calls.
      val raw: BufferedApiResponse = if (isProtected && transport.onlineRecovery != null) {
        val recovery: OnlineRequestRecovery = transport.onlineRecovery!!
        recovery.executeHttp(
          request,
          { body ->
            transport.json.decodeFromString(ApiEnvelope.serializer(StoreTaskTemporaryBalanceListPayload.serializer()), body).data
          },
          { replayRequest -> transport.executeBufferedWithReadRetry(replayRequest) },
        )
      } else {
        transport.executeBufferedWithReadRetry(request)
      }
      if (!raw.isSuccessful) {
        val errorBody = runCatching {
          transport.json.decodeFromString(ApiErrorEnvelope.serializer(), raw.body)
        }.getOrNull()
        // Fields from the error envelope take precedence; when the body does not parse, the code
        // falls back to HTTP_<status>, such as HTTP_503, and to the response's own request id.
        throw ApiException(
          code = errorBody?.error?.code ?: "HTTP_${raw.code}",
          message = errorBody?.error?.message ?: "服务器返回异常结果",
          statusCode = raw.code,
          requestId = errorBody?.requestId ?: raw.requestId,
          openTaskCount = errorBody?.error?.details?.openTaskCount,
          paymentMethod = errorBody?.error?.details?.paymentMethod,
          requiredAmount = errorBody?.error?.details?.requiredAmount,
          availableAmount = errorBody?.error?.details?.availableAmount,
          retryAfterMillis = raw.retryAfterMillis,
        )
      }
      try {
        return transport.json.decodeFromString(ApiEnvelope.serializer(StoreTaskTemporaryBalanceListPayload.serializer()), raw.body).data
      } catch (error: SerializationException) {
        throw ApiResponseException(error)
      }
    } catch (error: ApiException) {
      // Interlock busy or lost errors reject the payment window token, except on the
      // purchase-payment-lock path.
      if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
      if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
      throw error
    } catch (error: ApiResponseException) {
      throw error
    } catch (error: IOException) {
      // A cancelled coroutine throws CancellationException here, so cancellation is not reported
      // as an ApiNetworkException.
      scope.coroutineContext.ensureActive()
      throw ApiNetworkException(error)
    } finally {
      ImageTransferProgress.end(startedTransfer)
    }
  }
}
