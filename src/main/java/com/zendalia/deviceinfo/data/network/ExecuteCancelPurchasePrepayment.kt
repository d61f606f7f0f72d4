/*
 * Passes the request to the transport's buffered read-retry path and returns that response
 * unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.executeCancelPurchasePrepayment(
    request: Request
): BufferedApiResponse {
    return executeBufferedWithReadRetry(request)
}
