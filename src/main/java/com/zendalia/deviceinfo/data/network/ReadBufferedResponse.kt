/*
 * Passes the request to executeBufferedWithReadRetry and returns its buffered response unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.readBufferedResponse(
    request: Request,
): BufferedApiResponse {
    return executeBufferedWithReadRetry(request)
}
