/*
 * Hands each request to the shared transport, so callers can use this as a plain suspend function
 * that returns a buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class CustomerPurchaseTaskExecutor(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
