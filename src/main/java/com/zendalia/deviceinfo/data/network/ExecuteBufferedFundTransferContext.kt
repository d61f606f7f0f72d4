/*
 * Sends fund transfer context requests through the transport's buffered execution with read retry.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.executeBufferedFundTransferContext(request: Request): BufferedApiResponse {
    return executeBufferedWithReadRetry(request)
}
