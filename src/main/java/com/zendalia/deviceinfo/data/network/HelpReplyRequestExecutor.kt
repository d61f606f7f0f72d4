/*
 * Passes a prepared OkHttp request to the shared transport and returns its buffered response
 * unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class HelpReplyRequestExecutor(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
