/*
 * Sends a prepared request straight to the transport's buffered executor with read retry.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class TutorialDetailBufferedRequest(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
