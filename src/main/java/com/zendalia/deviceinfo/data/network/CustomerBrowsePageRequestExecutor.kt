/*
 * Runs a browse-page request by passing it unchanged to the shared transport, returning its
 * buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class CustomerBrowsePageRequestExecutor(
    private val transport: EggApiTransport,
) {
    suspend fun execute(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
