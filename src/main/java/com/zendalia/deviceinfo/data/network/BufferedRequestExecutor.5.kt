/*
 * Exposes the transport's buffered, read-retrying execution as a suspend callable that takes a
 * Request.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class BufferedRequestExecutor(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
