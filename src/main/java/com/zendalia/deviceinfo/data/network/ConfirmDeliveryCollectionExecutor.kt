/*
 * Runs a request the caller has already built through the shared transport and returns the
 * transport's buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class ConfirmDeliveryCollectionExecutor(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
