/*
 * Sends a request through the shared transport and returns its buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class ConfirmDeliveryPaymentExecutor(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    /**
     * Delegates entirely to the transport's read-retry execution and adds no handling of its own.
     */
    override suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
