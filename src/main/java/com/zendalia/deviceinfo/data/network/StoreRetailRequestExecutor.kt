/*
 * Passes a prepared OkHttp request to the shared transport and suspends until its
 * BufferedApiResponse is returned.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class StoreRetailRequestExecutor(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
