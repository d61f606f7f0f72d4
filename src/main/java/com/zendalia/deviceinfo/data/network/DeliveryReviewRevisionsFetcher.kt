/*
 * Runs a request built by the caller through the shared transport and returns the buffered
 * response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class DeliveryReviewRevisionsFetcher(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
