/*
 * Exposes the transport's buffered read-retry execution as a suspend function from Request to
 * BufferedApiResponse, so it can be passed as a plain function.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class BufferedResponseReader(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {

    // Sends the request through the transport, retrying reads of the buffered response.
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
