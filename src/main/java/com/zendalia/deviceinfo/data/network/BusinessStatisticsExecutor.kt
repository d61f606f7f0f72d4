/*
 * Hands each request to the transport's buffered read-retry call unchanged and adds no handling of
 * its own.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

private class BusinessStatisticsExecutor(
    private val transport: EggApiTransport,
) {
    suspend fun execute(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
