/*
 * Sends a store customer request through the transport's buffered read-retry path, so online
 * recovery can re-send it.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class StoreCustomerBufferedCall(private val transport: EggApiTransport) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
