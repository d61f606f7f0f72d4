/*
 * Hands a store business process request to the shared transport and returns its buffered response
 * unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class StoreBusinessProcessRequestExecutor(private val transport: EggApiTransport) {

    suspend fun execute(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
