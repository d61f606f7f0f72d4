/*
 * Runs one store-popup HTTP attempt through the transport's buffered call, which retries reads.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun storePopupExecuteCall(
    transport: EggApiTransport,
    request: Request,
): BufferedApiResponse {
    return transport.executeBufferedWithReadRetry(request)
}
