/*
 * Runs a retried request through the transport's buffered read-retry path, for the recovery
 * executor's retry callback.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class PublicAssistanceRetryRequest(private val transport: EggApiTransport) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
