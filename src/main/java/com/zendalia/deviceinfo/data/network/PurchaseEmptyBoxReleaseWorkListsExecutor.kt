/*
 * Runs a request through the transport's buffered call with read retry and hands back the buffered
 * response unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class PurchaseEmptyBoxReleaseWorkListsExecutor(
    private val transport: EggApiTransport,
) {
    suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
