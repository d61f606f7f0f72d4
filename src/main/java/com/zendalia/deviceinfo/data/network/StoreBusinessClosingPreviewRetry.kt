/*
 * Retry callback for online recovery that re-sends the request through the transport's buffered
 * read-retry execution.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class StoreBusinessClosingPreviewRetry(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
