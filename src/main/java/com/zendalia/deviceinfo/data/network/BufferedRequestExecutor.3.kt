/*
 * Exposes the transport's executeBufferedWithReadRetry as a suspending callable that takes an
 * OkHttp request and returns a BufferedApiResponse.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class BufferedRequestExecutor(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
