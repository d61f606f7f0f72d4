/*
 * Sends the request through the transport's buffered read-retry path and serves as the
 * online-recovery retry callback.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class PrinterLogoAuthorizationRetry(private val transport: EggApiTransport) {
    suspend operator fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
