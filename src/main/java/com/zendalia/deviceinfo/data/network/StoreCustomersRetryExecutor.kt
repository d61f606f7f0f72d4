/*
 * Wraps the transport's buffered request execution as a suspend function object that online
 * recovery can call.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class StoreCustomersRetryExecutor(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }

}
