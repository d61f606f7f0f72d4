/*
 * Exposes the transport's buffered, read-retrying request execution as a single suspend call.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class BufferedRetryExchange(
    private val transport: EggApiTransport,
) {

    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
