/*
 * Wraps the transport's buffered read-retry execution as a suspend function value, so request
 * execution can be passed around as an object.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class PendingSelectionTransferRequester(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
