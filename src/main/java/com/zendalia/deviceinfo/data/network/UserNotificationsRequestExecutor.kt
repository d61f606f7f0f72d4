/*
 * Sends a notifications request through the shared transport and returns the buffered response,
 * retrying on read failures.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class UserNotificationsRequestExecutor(
    private val transport: EggApiTransport
) {

    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
