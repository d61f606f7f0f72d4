/*
 * Executes a request through the buffered path that retries reads.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend inline fun EggApiTransport.executeBuffered(request: Request): BufferedApiResponse =
    executeBufferedWithReadRetry(request)
