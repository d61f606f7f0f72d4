/*
 * Sends a request built from the supplied builder and decodes the reply as an
 * EmployeePasswordResetPayload. Protected calls first register with the transport's cancellation
 * boundary, then add the stored bearer token and payment-window headers; device context and fixed
 * protocol headers follow. The request goes through online recovery when one is configured,
 * otherwise through buffered read retry. Failures update the payment window token and cancellation
 * boundary, and the transfer progress token is always closed.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.OnlineRequestRecovery
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class ResetStoreEmployeePasswordPostLambda(
  private val isProtected: Boolean,
  private val transport: EggApiTransport,
  private val builder: Request.Builder,
) {
  suspend operator fun invoke(scope: CoroutineScope): EmployeePasswordResetPayload {
    // Stays null for unprotected calls and is passed unchanged to rejected when an ApiException
    // occurs.
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (isProtected) {
      val boundary = transport.cancellationBoundary
      if (boundary != null) {
        cancellationIdentity = boundary.beforeRequest(builder.build().url.encodedPath)
      }
    }
    if (isProtected) {
      // A missing token fails with a 401 ApiException before any network call is made.
      val accessToken = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
      builder.header("Authorization", "Bearer $accessToken")
      builder.header("X-Payment-Interlock-Protocol", "1")
      PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val readRequest = builder
      .header("Accept", "application/json")
      .header("X-Employee-Access-Protocol", "1")
      .header("Cache-Control", "no-store")
      .build()
    // The offline check blocks only protected, non-read requests when recovery exists; paths
    // ending in /resolve pass even while offline.
    if (
      isProtected &&
      transport.onlineRecovery != null &&
      !isBusinessReadRequest(readRequest.method, readRequest.url.encodedPath) &&
      !OnlineNetworkState.available.value &&
      !readRequest.url.encodedPath.endsWith("/resolve")
    ) {
      throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(readRequest.url.encodedPath)
    val transferToken = transferStage?.let(ImageTransferProgress::begin)
    try {
      val response = if (isProtected && transport.onlineRecovery != null) {
        val recovery: OnlineRequestRecovery = transport.onlineRecovery!!
        recovery.executeHttp(
          readRequest,
          ApiEnvelopeDecoder(transport, typeOf<EmployeePasswordResetPayload>()),
          ReadRetryExecutor(transport),
        )
      } else {
        transport.executeBufferedWithReadRetry(readRequest)
      }
      if (!response.isSuccessful) {
        // An error body that cannot be parsed yields null, so a 503 with no envelope becomes code
        // HTTP_503 carrying the response's own request id.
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
      return try {
        transport.json.decodeFromString(ApiEnvelope.serializer(EmployeePasswordResetPayload.serializer()), response.body).data
      } catch (error: SerializationException) {
        throw ApiResponseException(error)
      }
    } catch (error: ApiException) {
      // Interlock busy or lost rejects the window token, except on the lock endpoint itself.
      if (
        error.code in setOf(
          "PAYMENT_INTERLOCK_BUSY",
          "PAYMENT_INTERLOCK_LOST",
        ) &&
        !readRequest.url.encodedPath.endsWith("/purchase-payment-lock")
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
      // If the scope was cancelled, this throws cancellation instead of wrapping the IOException.
      scope.coroutineContext.ensureActive()
      throw ApiNetworkException(error)
    } finally {
      // Runs on every exit; transferToken is null when the path has no transfer stage.
      ImageTransferProgress.end(transferToken)
    }
  }
}
