/*
 * Wraps the transport's buffered execution, read retry included, as a suspend function from
 * Request to BufferedApiResponse that callers can pass around.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class StoreInventoryBufferedRequest(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
