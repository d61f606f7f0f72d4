/*
 * Wraps the transport's buffered read-retry execution as a suspend function that takes a Request.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class BufferedReadRetry(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
