/*
 * Adapts the transport's buffered execute-with-read-retry path into a suspend function over a
 * built request.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class StoreBusinessProcessPostRequest(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
