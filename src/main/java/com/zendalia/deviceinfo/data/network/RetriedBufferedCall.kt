/*
 * Exposes the transport's buffered, read-retrying execution as a suspend callable taking one
 * Request.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class RetriedBufferedCall(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
