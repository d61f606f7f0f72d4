/*
 * Hands a prepared request to the transport's buffered, read-retrying execution and returns that
 * response unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class ReceiptDetailFetch(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
