/*
 * Runs a request through the transport's buffered executor with read retry.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun executeSessionRequest(
    transport: EggApiTransport,
    request: Request,
): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
