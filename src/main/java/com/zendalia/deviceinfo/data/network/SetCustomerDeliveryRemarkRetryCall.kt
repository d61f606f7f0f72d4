/*
 * Wraps the transport's buffered read-retry execution as a suspend function value, for use as a
 * recovery's call.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class SetCustomerDeliveryRemarkRetryCall(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
