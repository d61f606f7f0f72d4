/*
 * Passes each request to the transport's buffered execution with read retry, adding no logic of
 * its own.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class CurrentStoreBusinessProcessExecutor(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
