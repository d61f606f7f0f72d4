package com.zendalia.deviceinfo.data.network

import okhttp3.Request

/** Executes the request through the transport's buffered read-retry path. */
internal suspend fun executeBufferedRequest(
    transport: EggApiTransport,
    request: Request,
): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
