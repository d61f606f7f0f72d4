/*
 * Sends an archive request through the shared transport and returns a fully buffered response,
 * retrying on read failures.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class StoreEmployeeArchiveRequestExecutor(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
