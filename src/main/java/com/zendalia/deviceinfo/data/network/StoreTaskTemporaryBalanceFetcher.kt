/*
 * Passes an already built request to the shared transport and returns the buffered response it
 * produces.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class StoreTaskTemporaryBalanceFetcher internal constructor(
    private val transport: EggApiTransport
) {
    suspend fun fetch(
        request: Request
    ): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
