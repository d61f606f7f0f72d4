/*
 * Retry callback that resends the given request through the transport's buffered execution with
 * read retry and returns its response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class PendingSelectionApiPageRetry(private val transport: EggApiTransport) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(retryRequest: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(retryRequest)
    }
}
