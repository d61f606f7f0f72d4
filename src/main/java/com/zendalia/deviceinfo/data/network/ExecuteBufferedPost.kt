/*
 * Runs a buffered POST by delegating unchanged to the transport's read-retry execution.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

suspend fun EggApiTransport.executeBufferedPost(request: Request): BufferedApiResponse {
    return this.executeBufferedWithReadRetry(request)
}
