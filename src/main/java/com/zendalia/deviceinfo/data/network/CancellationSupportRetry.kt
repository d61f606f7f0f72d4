/*
 * Exposes the transport's buffered read-retry execution as one suspend function reference for
 * online recovery.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class CancellationSupportRetry(
    private val transport: EggApiTransport,
) {
    suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
