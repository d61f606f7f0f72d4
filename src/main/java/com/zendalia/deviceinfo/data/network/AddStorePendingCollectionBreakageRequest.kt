/*
 * Sends an already built request through the transport's executeBufferedWithReadRetry and returns
 * its buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.addStorePendingCollectionBreakageRequest(
    request: Request,
): BufferedApiResponse {
    return executeBufferedWithReadRetry(request)
}
