/*
 * Runs a prepared request by delegating to the transport and returns its buffered response
 * unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

suspend fun executeStorePendingCollectionRequest(
    transport: EggApiTransport,
    request: Request,
): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
