package com.zendalia.deviceinfo.data.network

import okhttp3.Request

/**
 * Executes the request with a buffered body, retrying reads.
 */
internal suspend fun EggApiTransport.executeBuffered(request: Request): BufferedApiResponse =
    executeBufferedWithReadRetry(request)
