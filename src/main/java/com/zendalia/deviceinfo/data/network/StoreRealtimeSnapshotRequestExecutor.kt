/*
 * Passes each store realtime snapshot request straight to the transport's
 * executeBufferedWithReadRetry and returns its BufferedApiResponse unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class StoreRealtimeSnapshotRequestExecutor(
    private val transport: EggApiTransport,
) {
    suspend fun execute(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
