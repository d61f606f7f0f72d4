/*
 * Executes a request through the transport's buffered call with read retry and returns its
 * buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class CurrentStoreCompletedProcessesExecutor(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
