/*
 * Passes the request to the transport's buffered, read-retrying executor and returns its buffered
 * response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun executeLossEvidenceAuthorization(
    transport: EggApiTransport,
    request: Request,
): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
