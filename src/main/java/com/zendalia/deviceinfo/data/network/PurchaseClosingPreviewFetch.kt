/*
 * Wraps the transport's buffered, read-retrying execution as a suspend function from request to
 * buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

/** Executes purchase closing preview HTTP requests with buffered read retry policy. */
internal class PurchaseClosingPreviewFetch(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    /**
     * Adds nothing; retries happen inside transport.
     */
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
