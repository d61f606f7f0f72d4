/*
 * Runs a prepared OkHttp request through the shared transport and returns its buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class CustomerQuickTaskContextExecutor(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        // Adds no request changes or error handling of its own.
        return transport.executeBufferedWithReadRetry(request)
    }
}
