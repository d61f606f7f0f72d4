/*
 * Sends a request unchanged through the transport's executeBufferedWithReadRetry and returns its
 * buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class CustomerRiskWarningRequestExecutor(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
