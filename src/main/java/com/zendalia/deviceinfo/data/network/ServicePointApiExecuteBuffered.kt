/*
 * Buffered execution always goes through executeBufferedWithReadRetry, so every caller gets the
 * same read retry.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

suspend fun EggApiTransport.executeBuffered(request: Request): BufferedApiResponse =
    executeBufferedWithReadRetry(request)
