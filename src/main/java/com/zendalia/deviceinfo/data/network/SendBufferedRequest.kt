/*
 * Sends a request through the transport's read-retrying executor and returns the buffered response
 * it produces.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.sendBufferedRequest(request: Request): BufferedApiResponse =
    executeBufferedWithReadRetry(request)
