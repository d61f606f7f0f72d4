/*
 * Passes a request unchanged to executeBufferedWithReadRetry and returns its buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.printerLogoBufferedRequest(request: Request): BufferedApiResponse {
    return executeBufferedWithReadRetry(request)
}
