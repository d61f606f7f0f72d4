/*
 * Sends a request through the transport's buffered read-retry path and returns that buffered
 * response unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class ActivePaymentQrFilesExecutor(
    private val transport: EggApiTransport,
) {
    suspend fun execute(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
