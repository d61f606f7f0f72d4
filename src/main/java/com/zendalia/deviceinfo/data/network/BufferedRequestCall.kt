/*
 * Hands each invoked request to transport.executeBufferedWithReadRetry, suspending until it
 * returns, and passes its response back unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class BufferedRequestCall(private val transport: EggApiTransport) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
