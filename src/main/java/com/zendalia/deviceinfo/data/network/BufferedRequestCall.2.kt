/*
 * Sends a request through the transport's buffered execution with read retry, and returns its
 * buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class BufferedRequestCall(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
