/*
 * Runs the dismiss-notification request through the transport and returns the buffered response
 * for parsing.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun executeDismissUserNotification(
    transport: EggApiTransport,
    request: Request,
): BufferedApiResponse {
    return transport.executeBufferedWithReadRetry(request)
}
