/*
 * Wraps EggApiTransport's buffered execution with read retry as a suspend function that online
 * recovery can call.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class StoreCustomerBufferedRequest(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
