/*
 * Passes each support-exchange request to the shared transport and returns that transport's
 * buffered response unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class SupportExchangeRequestHandler(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
