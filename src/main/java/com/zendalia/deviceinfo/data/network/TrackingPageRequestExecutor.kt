/*
 * Hands a prepared OkHttp request to the shared transport and returns its buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class TrackingPageRequestExecutor(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        // Suspends until the transport call completes.
        return transport.executeBufferedWithReadRetry(request)
    }
}
