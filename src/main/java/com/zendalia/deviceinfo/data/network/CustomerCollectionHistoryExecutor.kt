/*
 * Sends collection-history requests by passing each one unchanged to the transport and returning
 * its buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class CustomerCollectionHistoryExecutor(
    private val transport: EggApiTransport,
) {

    suspend fun execute(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }

}
