/*
 * This is the retry step passed to online recovery; each call re-runs the request through the
 * transport's buffered read-retry execution.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class CustomerDeliveryBreakagePostRetry(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
