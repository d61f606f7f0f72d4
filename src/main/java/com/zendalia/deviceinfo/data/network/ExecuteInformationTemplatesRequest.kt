/*
 * Passes the request straight to the transport's buffered execution and returns its response
 * unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

suspend fun EggApiTransport.executeInformationTemplatesRequest(request: Request): BufferedApiResponse =
    executeBufferedWithReadRetry(request)
