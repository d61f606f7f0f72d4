/*
 * Sends a request through the transport's buffered call that retries reads, and returns the
 * buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class StoreDeliveryProcessRetry(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
