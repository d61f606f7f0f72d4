/*
 * Exposes the transport's executeBufferedWithReadRetry as a suspending function value, so it can
 * be passed wherever a Request-to-response function is expected.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class ReceiptRetryCall(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
