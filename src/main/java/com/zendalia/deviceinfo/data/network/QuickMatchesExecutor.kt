/*
 * Hands quick match requests to the transport's buffered execution with read retry and returns the
 * buffered response unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class QuickMatchesExecutor(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
