/*
 * Fetches a pending-selection preview by passing the request to the transport's buffered call with
 * read retry.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class PendingSelectionPreviewFetch(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
