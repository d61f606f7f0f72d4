/*
 * Passes each request to the transport's buffered, read-retrying execution and returns the
 * buffered response unchanged to the caller.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class StorePendingCollectionSummaryExecutor(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
