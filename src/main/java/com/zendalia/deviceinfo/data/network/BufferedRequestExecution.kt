/*
 * Forwards a request unchanged to the transport's buffered execution with read retry.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun executeBufferedRequest(transport: EggApiTransport, request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
